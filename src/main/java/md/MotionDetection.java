/*
 * Lets a user draw, edit and delete rectangular motion windows as transparent internal frames over
 * a video desktop, and graphs live activity levels for each window read from a camera CGI stream.
 * Window settings are loaded from and written back through the shared ParamTool as properties
 * named Motion.M<id>.*. Positions are stored in parts per MotionGroup.MAX, so they keep their
 * relative place when the desktop is resized. A background thread started by start() waits until
 * the desktop has a size, builds the frames and tabs, then loops reading group=/level= lines from
 * a multipart stream into each group's sample ring buffer. The Swing thread and the reader
 * coordinate through the startMotionData and stopMotionData flags with wait/notify on this object:
 * stopDisplay blocks until the reader has parked, and startDisplay wakes it only when some include
 * window exists.
 */
package md;

import ama.MediaApplet;
import ama.ParamTool;
import ama.Plugin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultDesktopManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Displays motion detection windows on top of a video browse window in the overlay layer. Allow users to
 * graphically create, edit and remove motion windows.<br>
 * <br>
 * 
 * Requires camserver to return multipart/x-mixed-replace; boundary=&lt;string&gt;. Boundary tags must be on
 * their own lines and followed immediately by lines containing group information in key=value pairs
 * separated by semicolons in the following format:<br>
 * <br>
 * &lt;boundary&gt;<br>
 * group=&lt;num&gt;; level=&lt;num&gt;; threshold=&lt;num&gt;;
 * 
 */
public class MotionDetection extends JPanel implements Plugin, Runnable {

  /**
   * Passed to buildURL as the default path, together with the ama_md-path parameter name.
   */
  private final static String DEFAULT_CGI_PATH = "motion/motiondata.cgi";

  /**
   * Desktop pane from the GUI.
   */
  private JDesktopPane desktopPane;

  /**
   * URL of the motion data CGI.
   */
  private URL url;

  /**
   * Source image index.
   */
  private int imageSource;

  /**
   * Add button.
   */
  private JButton addButton;

  /**
   * Overlay frame to motion group map.
   */
  private Hashtable<JInternalFrame, MotionGroup> frame2group;

  /**
   * Data panel to overlay frame map.
   */
  private Hashtable<JPanel, JInternalFrame> tab2frame;

  /**
   * Tabs holding the settings of each motion window.
   */
  private JTabbedPane tabbedPane;

  /**
   * Save button.
   */
  private JButton saveButton;

  /**
   * Hide inactive motion sensor frames.
   */
  private boolean showActiveFrameOnly = false;

  /**
   * Motion group to data panel map.
   */
  private Hashtable<MotionGroup, JPanel> group2panel;

  /**
   * Motion data storage.
   */
  private MotionGroup[] motionGroups;

  /**
   * Grid value for snapping frame boundaries.
   */
  private int snapSize = 1;

  /**
   * Set by startDisplay to ask a parked reader thread to resume; the reader clears it once a valid
   * stream is open, and initGUI and an unexpected content type also clear it.
   */
  private boolean startMotionData;

  /**
   * Request to stop reading motion data.
   */
  private boolean stopMotionData;

  /**
   * Reader thread, created by the first start() call and not reassigned afterwards; later start()
   * calls only resume it through startDisplay.
   */
  private Thread thread = null;

  /**
   * Desktop size in pixels, written by the desktop resize listener registered in init; run spins
   * until both are nonzero, and the pixel and MAX conversions divide by them.
   */
  private int desktopWidth = 0;

  private int desktopHeight = 0;

  /**
   * True until start() and again after stop(); handlers that park the reader check it to decide
   * whether to resume reading afterwards.
   */
  private boolean stopped = true;

  /**
   * Desktop manager which keeps frames inside the desktop and snaps moves and resizes to grid.
   */
  private class MyDesktopManager extends DefaultDesktopManager {

    /**
     * Client property key marking a frame as being resized, so setBoundsForFrame shrinks it at the
     * desktop edge instead of shifting it.
     */
    protected final static String RESIZING = "RESIZING";

    @Override
    public void deactivateFrame(JInternalFrame jInternalFrame) {
      // When only the selected window is shown, a frame losing focus is hidden; the tab change
      // listener shows it again when its tab is selected.
      super.deactivateFrame(jInternalFrame);
      if (showActiveFrameOnly) {
        jInternalFrame.setVisible(false);
      }
    }

    @Override
    public void endDraggingFrame(JComponent jComponent) {
      // Only frames that belong to a motion group mark the settings as unsaved when a drag ends.
      if (frame2group.get(jComponent) != null) {
        saveButton.setEnabled(true);
      }
    }

    @Override
    public void beginResizingFrame(JComponent jComponent, int d) {
      // The flag set here is read back by setBoundsForFrame for every bounds change until
      // endResizingFrame clears it.
      jComponent.putClientProperty(RESIZING, Boolean.TRUE);
    }

    @Override
    public void endResizingFrame(JComponent jComponent) {
      // Clearing the flag returns later bounds changes to move mode; resizing a motion frame
      // enables Save just as a drag does.
      jComponent.putClientProperty(RESIZING, Boolean.FALSE);
      if (frame2group.get(jComponent) != null) {
        saveButton.setEnabled(true);
      }
    }

    @Override
    public void setBoundsForFrame(JComponent jc, int x, int y, int width, int height) {
      // Components other than internal frames get the default behaviour, with no clamping or
      // snapping.
      if (!(jc instanceof JInternalFrame)) {
        super.setBoundsForFrame(jc, x, y, width, height);
        return;
      }
      JInternalFrame f = (JInternalFrame) jc;
      boolean resizing = false;
      Object value = f.getClientProperty(RESIZING);
      if (value != null && value instanceof Boolean) {
        resizing = ((Boolean)value).booleanValue();
      }
      // Clamping is against the current desktop size; each axis uses else-if, so at most one edge
      // per axis is corrected.
      Dimension pds = f.getDesktopPane().getSize();
      // left side outside parent?
      if (x < 0) {
        // Resizing past the left edge shrinks the width by the overshoot, while a move just pins
        // the frame at zero. Example: resizing to x=-10 with width 110 gives x=0, width 100.
        if (resizing) {
          width += x;
        }
        x = 0;
      }
      // right side outside parent?
      else if (x + width > pds.width) {
        // Moving past the right edge shifts the frame back in, while resizing trims the width
        // instead. Example: on a desktop 640 wide, moving a frame 100 wide to x=600 gives x=540.
        if (resizing) {
          width = pds.width - x;
        }
        else {
          x = pds.width - width;
        }
      }
      // top side outside parent?
      if (y < 0) {
        // Same rule as the left side, applied to the top edge and the height.
        if (resizing) {
          height += y;
        }
        y = 0;
      }
      // bottom side outside parent?
      else if (y + height > pds.height) {
        // Same rule as the right side, applied to the bottom edge and the height.
        if (resizing) {
          height = pds.height - y;
        }
        else {
          y = pds.height - height;
        }
      }
      // Integer division rounds each value toward zero to a multiple of snapSize; with snapSize 8,
      // x=13 becomes 8 and width 101 becomes 96. init turns a snap of 0 into 1, so this does not
      // divide by zero.
      super.setBoundsForFrame(jc, x / snapSize * snapSize, y / snapSize * snapSize, width / snapSize
          * snapSize, height / snapSize * snapSize);
    }

  }

  /**
   * Creates a resizable frame with movable rectangular window.
   */
  private JInternalFrame createWindow(final MotionGroup mg) {

    // Create frame
    JInternalFrame jif = new JInternalFrame("", true, true, false, false);

    // Create something to paint with
    JPanel windowPanel = new JPanel() {

      // Paint a grid if the window is an exclude window
      //
      @Override
      public void paint(Graphics g) {
        // Only exclude windows draw anything: lines every 2 pixels in both directions form a
        // hatch, while include windows draw no content.
        if (g instanceof Graphics2D && mg.getWindowType() == MotionGroup.EXCLUDE) {
          for (int x = 0; x < getWidth(); x += 2) {
            g.drawLine(x, 0, x, getHeight());
          }
          for (int y = 0; y < getHeight(); y += 2) {
            g.drawLine(0, y, getWidth(), y);
          }
        }
      }

    };
    // The panel and the frame are non-opaque, so the layer beneath shows through the window area.
    windowPanel.setOpaque(false);
    jif.setContentPane(windowPanel);
    jif.setOpaque(false);

    // Repaint the frame when it moves
    //
    jif.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentMoved(ComponentEvent e) {
        // Repainting on every move redraws the transparent frame at its new spot.
        e.getComponent().repaint();
      }
    });

    // Remove frame icon and add frame to desktop
    //
    jif.setFrameIcon(null);
    // Frames go into the palette layer of the shared desktop pane; the caller sets title, bounds
    // and visibility afterwards.
    desktopPane.add(jif, JDesktopPane.PALETTE_LAYER);
    return jif;
  }

  /**
   * Create window property settings.
   */
  private JPanel addTab(final MotionGroup mg, final JInternalFrame jif) {

    // The returned tab panel is the key the tab change listener looks up in tab2frame, and the
    // component internalFrameActivated selects.
    final JPanel tab = new JPanel();

    final JTextField nameField = new JTextField(mg.getName(), 15);
    nameField.getDocument().addDocumentListener(new DocumentListener() {

      // Every edit copies the whole text into the group, retitles the frame as [id] name and marks
      // the settings unsaved.
      private void update(DocumentEvent e) {
        Document doc = e.getDocument();
        try {
          String str = doc.getText(0, doc.getLength());
          mg.setName(str);
          jif.setTitle("[" + mg.getID() + "] " + str);
          saveButton.setEnabled(true);
        }
        catch (BadLocationException ex) {
          ex.printStackTrace(System.err);
        }
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        update(e);
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        update(e);
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        update(e);
      }

    });

    final JLabel objectSizeLabel = new JLabel("Object Size");
    final JSlider objectSizeSlider = new JSlider();
    // JSlider defaults to a 0 to 100 range. Here and for the other two sliders, the value is set
    // before the listener is attached, so loading a group does not enable Save.
    objectSizeSlider.setValue(mg.getObjectSize());
    objectSizeSlider.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        mg.setObjectSize(slider.getValue());
        saveButton.setEnabled(true);
      }

    });

    final JLabel historyLabel = new JLabel("History");
    final JSlider historySlider = new JSlider();
    historySlider.setValue(mg.getHistory());
    historySlider.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        mg.setHistory(slider.getValue());
        saveButton.setEnabled(true);
      }

    });

    final JLabel sensitivityLabel = new JLabel("Sensitivity");
    final JSlider sensitivitySlider = new JSlider();
    sensitivitySlider.setValue(mg.getSensitivity());
    sensitivitySlider.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        mg.setSensitivity(slider.getValue());
        saveButton.setEnabled(true);
      }

    });

    final JLabel activityLabel = new JLabel("Activity");
    // Activity graph of 200 by 100 pixels with one column per sample, so x spans NUMSAMPLES and y
    // spans the 0 to 100 slider range.
    JPanel graph = new JPanel(true) {

      // Scratch buffer reused on each paint; copySamples fills it oldest first, so the newest
      // sample lands at the right edge.
      private int[] samples = new int[MotionGroup.NUMSAMPLES];

      @Override
      public void paint(Graphics g) {
        mg.copySamples(samples);
        // Drawing goes to a fresh off-screen image on each paint, which is then copied onto the
        // panel in one step.
        Image offscreenImage = createImage(getWidth(), getHeight());
        Graphics offscreenGraphics = offscreenImage.getGraphics();
        offscreenGraphics.setColor(Color.WHITE);
        offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());
        int objectSize = mg.getObjectSize();
        // Each nonzero sample draws a column up from the baseline at y=100, red when above the
        // object size and blue otherwise. Example: object size 30 and sample 45 give a red line
        // from y=55 to y=100.
        for (int i = samples.length - 1; i >= 0; i--) {
          if (samples[i] > objectSize) {
            offscreenGraphics.setColor(Color.RED);
          }
          else {
            offscreenGraphics.setColor(Color.BLUE);
          }
          if (samples[i] > 0) {
            offscreenGraphics.drawLine(i, 100 - samples[i], i, 100);
          }
        }
        // Black line marking the object size threshold; an object size of 30 puts it at y=70.
        int objectSizeLine = 100 - objectSize;
        offscreenGraphics.setColor(Color.BLACK);
        offscreenGraphics.drawLine(0, objectSizeLine, 200, objectSizeLine);
        g.drawImage(offscreenImage, 0, 0, this);
      }

      @Override
      public Dimension getMinimumSize() {
        // Minimum, maximum and preferred sizes all return the current size, so the box layout
        // keeps the 200 by 100 set below.
        return getSize();
      }

      @Override
      public Dimension getMaximumSize() {
        return getSize();
      }

      @Override
      public Dimension getPreferredSize() {
        return getSize();
      }

    };
    graph.setSize(200, 100);
    // group2panel maps each group to this graph rather than the tab, so the reader thread can
    // repaint it after adding samples.
    group2panel.put(mg, graph);

    jif.addInternalFrameListener(new InternalFrameAdapter() {

      @Override
      public void internalFrameActivated(InternalFrameEvent e) {
        // Activating a frame selects its tab, and selecting a tab (constructor listener) activates
        // its frame, keeping the two in step.
        tabbedPane.setSelectedComponent(tab);
      }

      @Override
      public void internalFrameClosed(InternalFrameEvent e) {
        // Runs under the plugin lock. stopDisplay parks the reader before the group leaves
        // motionGroups and the maps, and the stream is resumed at the end only if the plugin is
        // running.
        synchronized (MotionDetection.this) {
          JInternalFrame[] frames = desktopPane.getAllFrames();
          boolean streamNeeded = false;
          for (int i = 0; i < frames.length; i++) {
            MotionGroup g = frame2group.get(frames[i]);
            if (g != null && g.getWindowType() == MotionGroup.INCLUDE
                && frames[i] != e.getSource()) {
              streamNeeded = true;
            }
          }
          stopDisplay();
          motionGroups[mg.getID()] = null;
          tabbedPane.remove(tab);
          frame2group.remove(e.getSource());
          group2panel.remove(mg);
          try {
            // Deletes the persisted Motion.M<id> group. The finally block re-enables Add and
            // disables Save even if removal fails.
            ParamTool.getDefaultParamTool().removeGroup("Motion.M" + mg.getID());
          }
          catch (IOException ex) {
            ex.printStackTrace(System.err);
          }
          finally {
            addButton.setEnabled(true);
            saveButton.setEnabled(false);
            if (!stopped) {
              startDisplay();
            }
          }
        }
      }

    });

    jif.addComponentListener(new ComponentAdapter() {

      // Converts the frame's pixel bounds into parts per MAX of the desktop. Example: on a desktop
      // 640 wide, x=64 and width 128 give left 64*9999/640=999 and right 192*9999/640=2999.
      private void setBounds(ComponentEvent e) {
        synchronized (MotionDetection.this) {
          JInternalFrame jif = (JInternalFrame) e.getSource();
          int x = jif.getX();
          int y = jif.getY();
          mg.setLeft(x * MotionGroup.MAX / desktopWidth);
          mg.setRight((x + jif.getWidth()) * MotionGroup.MAX / desktopWidth);
          mg.setTop(y * MotionGroup.MAX / desktopHeight);
          mg.setBottom((y + jif.getHeight()) * MotionGroup.MAX / desktopHeight);
        }
      }

      // Both moves and resizes write back into the group, including those made by setBounds calls
      // in this class.
      @Override
      public void componentMoved(ComponentEvent e) {
        setBounds(e);
      }

      @Override
      public void componentResized(ComponentEvent e) {
        setBounds(e);
      }

    });

    ButtonGroup bg = new ButtonGroup();
    final JRadioButton includeButton = new JRadioButton("Include");
    includeButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        // Include windows use the tuning controls and activity graph; the Exclude handler below
        // disables them again.
        objectSizeLabel.setEnabled(true);
        objectSizeSlider.setEnabled(true);
        historyLabel.setEnabled(true);
        historySlider.setEnabled(true);
        sensitivityLabel.setEnabled(true);
        sensitivitySlider.setEnabled(true);
        activityLabel.setEnabled(true);
        mg.setWindowType(MotionGroup.INCLUDE);
        saveButton.setEnabled(true);
        // Repainting makes the exclude hatch appear or disappear right away.
        jif.repaint();
      }

    });
    bg.add(includeButton);

    final JRadioButton excludeButton = new JRadioButton("Exclude");
    excludeButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        objectSizeLabel.setEnabled(false);
        objectSizeSlider.setEnabled(false);
        historyLabel.setEnabled(false);
        historySlider.setEnabled(false);
        sensitivityLabel.setEnabled(false);
        sensitivitySlider.setEnabled(false);
        activityLabel.setEnabled(false);
        mg.setWindowType(MotionGroup.EXCLUDE);
        saveButton.setEnabled(true);
        jif.repaint();
      }

    });
    bg.add(excludeButton);

    // The initial radio selection and control state mirror the loaded window type. setSelected
    // fires no action event, so the disabled state is applied here by hand.
    if (mg.getWindowType() == MotionGroup.INCLUDE) {
      includeButton.setSelected(true);
    }
    else {
      excludeButton.setSelected(true);
      objectSizeLabel.setEnabled(false);
      objectSizeSlider.setEnabled(false);
      historyLabel.setEnabled(false);
      historySlider.setEnabled(false);
      sensitivityLabel.setEnabled(false);
      sensitivitySlider.setEnabled(false);
      activityLabel.setEnabled(false);
    }

    Box tabBox = Box.createVerticalBox();
    tabBox.add(Box.createVerticalGlue());
    Box subTabBox = Box.createHorizontalBox();
    subTabBox.add(Box.createHorizontalGlue());
    subTabBox.add(includeButton);
    subTabBox.add(Box.createHorizontalGlue());
    subTabBox.add(excludeButton);
    subTabBox.add(Box.createHorizontalGlue());
    tabBox.add(subTabBox);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(nameField);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(objectSizeLabel);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(objectSizeSlider);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(historyLabel);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(historySlider);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(sensitivityLabel);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(sensitivitySlider);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(activityLabel);
    tabBox.add(Box.createVerticalGlue());
    tabBox.add(graph);
    tabBox.add(Box.createVerticalGlue());
    tab.add(tabBox);
    // The tab title is the group id.
    tabbedPane.add(tab, "" + mg.getID());
    return tab;

  }

  /**
   * Convert from parts per <code>MAX</code> to pixels relative to desktop size.
   */
  private synchronized Rectangle calcBounds(MotionGroup mg) {
    // Inverse of the frame listener's conversion, truncating each product. Example: on a desktop
    // 640 wide, left 999 and right 2999 give x=999*640/9999=63 and width 2000*640/9999=128.
    int x = mg.getLeft();
    int y = mg.getTop();
    return new Rectangle(x * desktopWidth / MotionGroup.MAX, y * desktopHeight / MotionGroup.MAX,
        (mg.getRight() - x) * desktopWidth / MotionGroup.MAX, (mg.getBottom() - y) * desktopHeight
            / MotionGroup.MAX);
  }

  /**
   * Initializes GUI controls and listeners.
   * 
   */
  public MotionDetection() {

    // The three maps link a frame to its group, a tab panel to its frame, and a group to its
    // activity graph. MotionGroup keys compare by identity, as it does not override equals or
    // hashCode.
    frame2group = new Hashtable<JInternalFrame, MotionGroup>();
    tab2frame = new Hashtable<JPanel, JInternalFrame>();
    group2panel = new Hashtable<MotionGroup, JPanel>();

    tabbedPane = new JTabbedPane();
    tabbedPane.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent event) {
        // Selecting a tab shows its frame even when View Selected Window had hidden it, then
        // brings the frame to front and selects it.
        JTabbedPane tabbedPane = (JTabbedPane) event.getSource();
        JPanel tab = (JPanel) tabbedPane.getSelectedComponent();
        if (tab != null) {
          JInternalFrame jif = tab2frame.get(tab);
          if (jif != null) {
            jif.setVisible(true);
            jif.moveToFront();
            try {
              jif.setSelected(true);
            }
            catch (PropertyVetoException e) {
              e.printStackTrace(System.err);
            }
          }
        }
      }

    });

    addButton = new JButton("Add Window");
    addButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        try {

          // The reader is parked before motionGroups changes and resumed in finally, which runs
          // even after the early return below.
          stopDisplay();
          // ParamTool creates the group with this plugin's image source and returns its id; the
          // new group's properties are then read back under root.Motion.<id>.
          String id = ParamTool.getDefaultParamTool().addGroup("Motion", "motion",
              "&Motion.M.ImageSource=" + imageSource);
          String propertyPrefix = "root.Motion." + id;
          Hashtable<String, Hashtable<String, String>> properties = ParamTool.getDefaultParamTool().getGroups(
              propertyPrefix);
          MotionGroup newGroup = new MotionGroup(propertyPrefix, properties
              .get(propertyPrefix));
          int index = newGroup.getID();
          // motionGroups is indexed by group id, so it grows to id+1 and keeps the old entries.
          // Example: id 5 with 3 slots gives 6 slots, with slots 3 and 4 left null.
          if (motionGroups.length < index + 1) {
            MotionGroup[] oldMotionGroups = motionGroups;
            motionGroups = new MotionGroup[index + 1];
            for (int i = 0; i < oldMotionGroups.length; i++) {
              motionGroups[i] = oldMotionGroups[i];
            }
          }
          synchronized (MotionDetection.this) {
            motionGroups[index] = newGroup;
            JInternalFrame jInternalFrame = createWindow(newGroup);
            frame2group.put(jInternalFrame, newGroup);
            tab2frame.put(addTab(newGroup, jInternalFrame), jInternalFrame);
            jInternalFrame.setTitle("[" + newGroup.getID() + "] " + newGroup.getName());
            jInternalFrame.setBounds(calcBounds(newGroup));
            jInternalFrame.setVisible(true);
          }
        }
        catch (ParamTool.TooManyGroupsException ex) {
          // When no more groups can be created, the message is shown and Add stays disabled until
          // a window is closed.
          JOptionPane.showMessageDialog(desktopPane, ex.getMessage(), "Information", JOptionPane.INFORMATION_MESSAGE);
          addButton.setEnabled(false);
          return;
        }
        catch (IOException ex) {
          ex.printStackTrace(System.err);
        }
        finally {
          if (!stopped) {
            startDisplay();
          }
        }
      }

    });

    saveButton = new JButton("Save");
    saveButton.setEnabled(false);
    saveButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        // Parks the reader while the settings are written.
        stopDisplay();
        JInternalFrame[] frames = desktopPane.getAllFrames();
        for (int i = 0; i < frames.length; i++) {
          MotionGroup mg = frame2group.get(frames[i]);
          if (mg != null) {
            // Each motion frame's group is written in full under Motion.M<id>. keys; a failed
            // update is printed, and the remaining groups are still saved.
            String propertyPrefix = "Motion.M" + mg.getID() + ".";
            Hashtable<String, String> properties = new Hashtable<String, String>();
            properties.put(propertyPrefix + "Name", mg.getName());
            properties.put(propertyPrefix + "ImageSource", "" + mg.getImageSource());
            properties.put(propertyPrefix + "Left", "" + mg.getLeft());
            properties.put(propertyPrefix + "Right", "" + mg.getRight());
            properties.put(propertyPrefix + "Top", "" + mg.getTop());
            properties.put(propertyPrefix + "Bottom", "" + mg.getBottom());
            properties.put(propertyPrefix + "WindowType", mg.getWindowType() == MotionGroup.INCLUDE ? "include"
                : "exclude");
            properties.put(propertyPrefix + "Sensitivity", "" + mg.getSensitivity());
            properties.put(propertyPrefix + "History", "" + mg.getHistory());
            properties.put(propertyPrefix + "ObjectSize", "" + mg.getObjectSize());
            try {
              ParamTool.getDefaultParamTool().update(properties);
            }
            catch (IOException ex) {
              ex.printStackTrace(System.err);
            }
            // Exclude windows take no activity, so their graph history is wiped and repainted.
            if (mg.getWindowType() == MotionGroup.EXCLUDE) {
              mg.clearSamples();
              JPanel panel = group2panel.get(mg);
              panel.repaint();
            }
          }
        }
        ((JButton) actionEvent.getSource()).setEnabled(false);
        // Save was just disabled until the next edit; reading resumes only while the plugin is
        // running.
        if (!stopped) {
          startDisplay();
        }
      }

    });

    ButtonGroup viewTypeGroup = new ButtonGroup();
    JRadioButton viewTypeAll = new JRadioButton("View All Windows");
    viewTypeAll.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        // Clears the flag that makes deactivateFrame hide frames, then shows every motion frame.
        showActiveFrameOnly = false;
        Enumeration<JInternalFrame> e = frame2group.keys();
        while (e.hasMoreElements()) {
          e.nextElement().setVisible(true);
        }
      }

    });
    viewTypeGroup.add(viewTypeAll);

    JRadioButton viewTypeActive = new JRadioButton("View Selected Window");
    viewTypeActive.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        // From now on deactivateFrame hides frames that lose focus, and right away every frame
        // except the selected one is hidden.
        showActiveFrameOnly = true;
        Enumeration<JInternalFrame> e = frame2group.keys();
        while (e.hasMoreElements()) {
          JInternalFrame jif = e.nextElement();
          jif.setVisible(jif.isSelected());
        }
      }

    });
    viewTypeGroup.add(viewTypeActive);
    viewTypeAll.setSelected(true);

    Box vertBox = Box.createVerticalBox();
    vertBox.add(Box.createVerticalGlue());
    JPanel panel1 = new JPanel();
    panel1.add(addButton);
    vertBox.add(panel1);
    vertBox.add(Box.createVerticalGlue());
    vertBox.add(tabbedPane);
    vertBox.add(Box.createVerticalGlue());
    JPanel panel2 = new JPanel();
    panel2.add(saveButton);
    vertBox.add(panel2);
    vertBox.add(Box.createVerticalGlue());
    JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel3.add(viewTypeAll);
    vertBox.add(panel3);
    vertBox.add(Box.createVerticalGlue());
    JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel4.add(viewTypeActive);
    vertBox.add(panel4);
    vertBox.add(Box.createVerticalGlue());

    // The panel stays disabled until run has loaded the groups.
    setEnabled(false);
    add(vertBox);

  }

  /**
   * Constructs a URL to the motion data CGI and registers the plugin with the applet.
   */
  public void init(MediaApplet mediaApplet) {
    // The plugin draws its frames over the applet's desktop pane.
    desktopPane = mediaApplet.getDesktopPane();
    try {
      // If the built URL is malformed, only the message is printed and url stays null.
      String path = mediaApplet
          .buildURL("ama_md-path", DEFAULT_CGI_PATH, null);
      url = new URL(path);
    }
    catch (MalformedURLException ex) {
      System.out.println(ex.getMessage());
    }
    int imageSource;
    try {
      // camera is 1-based and a value that does not parse falls back to camera 1. The stored index
      // is 0-based, so camera 2 gives imageSource 1.
      imageSource = Integer.parseInt(mediaApplet.getCGIParameter("camera"));
    }
    catch (NumberFormatException ex) {
      imageSource = 1;
    }
    this.imageSource = imageSource - 1;
    // Grid size for setBoundsForFrame: absent or 0 becomes 1, which means no snapping. A value
    // that is not an integer throws NumberFormatException out of init.
    String snap = mediaApplet.getParameter("ama_md-snap");
    if (snap != null) {
      snapSize = Integer.parseInt(snap);
      if (snapSize == 0) {
        snapSize = 1;
      }
    }
    else {
      snapSize = 1;
    }

    // Tracks the desktop size and rescales every motion frame from its stored parts per MAX, so
    // windows keep their relative place. The first resize also releases the spin in run.
    desktopPane.addComponentListener(new ComponentAdapter() {

      @Override
      public void componentResized(ComponentEvent e) {
        synchronized (MotionDetection.this) {
          desktopWidth = ((JDesktopPane) e.getSource()).getWidth();
          desktopHeight = ((JDesktopPane) e.getSource()).getHeight();
          JInternalFrame[] jifs = desktopPane.getAllFrames();
          for (int i = 0; i < jifs.length; i++) {
            MotionGroup mg = frame2group.get(jifs[i]);
            if (mg != null) {
              jifs[i].setBounds(calcBounds(mg));
            }
          }
        }
      }

    });
    setName("Motion Detection");
    mediaApplet.addComponent(this, 3);
  }

  @Override
  public void start() {
    // The first start creates the reader thread, which loads the GUI and begins reading; later
    // starts resume a parked reader.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
    else {
      startDisplay();
    }
    stopped = false;
  }

  @Override
  public void stop() {
    // Blocks until the reader has parked, then marks the plugin stopped so handlers do not resume
    // it.
    stopDisplay();
    stopped = true;
  }

  /**
   * Loads the motion groups of the current image source and creates their windows and tabs.
   */
  public synchronized void initGUI() throws IOException {

    // Installs the clamping and snapping manager before any frame exists.
    desktopPane.setDesktopManager(new MyDesktopManager());
    Hashtable<String, Hashtable<String, String>> groups = ParamTool.getDefaultParamTool()
        .getGroups("Motion");
    // The array starts with one slot per group of any image source and grows below when an id
    // exceeds it.
    motionGroups = new MotionGroup[groups.size()];
    Enumeration<String> gs = groups.keys();
    // Sorting the prefixes fixes the creation order, and the last one processed ends up selected
    // and in front.
    TreeSet<String> set = new TreeSet<String>();
    while (gs.hasMoreElements()) {
      set.add(gs.nextElement());
    }

    boolean streamNeeded = false;
    Iterator<String> propertyPrefixIter = set.iterator();
    while (propertyPrefixIter.hasNext()) {
      String propertyPrefix = propertyPrefixIter.next();
      MotionGroup mg = new MotionGroup(propertyPrefix, groups
          .get(propertyPrefix));
      // Groups of other cameras are not shown.
      if (mg.getImageSource() != imageSource) {
        continue;
      }
      // Only include windows need the stream; if none exist, the reader parks right after loading.
      if (mg.getWindowType() == MotionGroup.INCLUDE) {
        streamNeeded = true;
      }
      JInternalFrame jif;
      JPanel tab;
      int index = mg.getID();
      synchronized (this) {
        if (motionGroups.length < index + 1) {
          MotionGroup[] oldMotionGroups = motionGroups;
          motionGroups = new MotionGroup[index + 1];
          for (int i = 0; i < oldMotionGroups.length; i++) {
            motionGroups[i] = oldMotionGroups[i];
          }
        }
        motionGroups[index] = mg;
        jif = createWindow(mg);
        jif.setTitle("[" + mg.getID() + "] " + mg.getName());
        jif.setBounds(calcBounds(mg));
        jif.setVisible(true);
        frame2group.put(jif, mg);
        tab = addTab(mg, jif);
        tab2frame.put(tab, jif);
      }
      // Each new frame is brought forward and selected in turn.
      tabbedPane.setSelectedComponent(tab);
      jif.moveToFront();
      try {
        jif.setSelected(true);
      }
      catch (PropertyVetoException e) {
        e.printStackTrace(System.err);
      }
    }
    // Drops any pending start request, and adds a stop request when no include window exists.
    // displayMotionData then parks on its first pass until startDisplay sees an include window.
    startMotionData = false;
    stopMotionData = stopMotionData || !streamNeeded;
  }

  /**
   * Resumes only a parked reader, and only if some motion frame is an include window; otherwise
   * the reader stays parked. notify wakes the reader's timed wait, which also rechecks every 500
   * ms.
   */
  private synchronized void startDisplay() {
    if (stopMotionData) {
      boolean streamNeeded = false;
      JInternalFrame[] frames = desktopPane.getAllFrames();
      for (int i = 0; i < frames.length; i++) {
        MotionGroup g = frame2group.get(frames[i]);
        if (g != null && g.getWindowType() == MotionGroup.INCLUDE) {
          streamNeeded = true;
        }
      }
      if (streamNeeded) {
        startMotionData = true;
        notify();
      }
    }
  }

  /**
   * Sets the stop request and waits until the reader notifies from the top of its loop; wait
   * releases the monitor, so the reader can take it. If a stop is already pending, it returns at
   * once.
   */
  private synchronized void stopDisplay() {
    if (!stopMotionData) {
      stopMotionData = true;
      try {
        wait();
      }
      catch (InterruptedException e) {
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Reads the motion data stream and feeds the activity graphs.
   * 
   */
  private void displayMotionData() {
    // The reader is kept across iterations so finally can close whichever stream was opened last.
    BufferedReader reader = null;
    while (true) {
      try {

        // On a stop request, notify releases the thread blocked in stopDisplay. The reader then
        // polls every 500 ms until startDisplay asks it to resume, and clears the stop flag
        // itself.
        synchronized (this) {
          if (stopMotionData) {
            notify();
            while (!startMotionData) {
              wait(500);
            }
            stopMotionData = false;
          }
        }

        // A new connection is opened on each pass of the outer loop, both at start and after each
        // stream ends or fails.
        URLConnection urlConnection = url.openConnection();
        String contentType = urlConnection.getContentType();
        // A null content type counts as no stream: every group gets a zero sample, and the loop
        // reconnects without delay.
        if (contentType == null) {

          // Reset graphs if no stream is available.
          //
          synchronized (this) {
            for (int i = 0; i < motionGroups.length; i++) {
              if (motionGroups[i] != null) {
                motionGroups[i].addSample(0);
                JPanel graph = group2panel.get(motionGroups[i]);
                graph.repaint();
              }
            }
          }
          continue;
        }
        // Only multipart/x-mixed-replace with a boundary is accepted. Anything else sets the stop
        // request so the next pass parks, and the error dialog is shown on the Swing thread.
        if (!contentType.matches("^multipart/x-mixed-replace;\\s*boundary=.+$")) {

          // Report once and wait until the display is started again.
          //
          synchronized (this) {
            stopMotionData = true;
            startMotionData = false;
          }
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              JOptionPane.showMessageDialog(desktopPane, "Unexpected content type: " + contentType,
                  "Motion Data Error", JOptionPane.ERROR_MESSAGE);
            }

          });
          continue;
        }
        // The boundary is whatever follows boundary=, so multipart/x-mixed-replace; boundary=--b
        // gives --b, and lines are compared to it exactly.
        String boundary = contentType.replaceFirst("^multipart/x-mixed-replace;\\s*boundary=", "");

        // A valid stream ends the pending start request.
        synchronized (this) {
          if (startMotionData) {
            startMotionData = false;
            notify();
          }
        }

        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String str = reader.readLine();
        // Records which groups reported a level since the last boundary; only the keys matter.
        Hashtable<MotionGroup, String> groupsInPacket = new Hashtable<MotionGroup, String>();
        while (str != null) {
          synchronized (this) {
            // A stop request ends the current stream: finally closes it, and the outer loop then
            // parks.
            if (stopMotionData) {
              break;
            }
          }
          // Look for next packet - unfortunately, the boundary
          // string appears at the end.
          if (str.equals(boundary)) {
            // At each boundary, every group without a line in the finished packet gets a zero
            // sample, so all graphs advance by one column per packet.
            synchronized (this) {
              for (int i = 0; i < motionGroups.length; i++) {
                if (motionGroups[i] != null && groupsInPacket.get(motionGroups[i]) == null) {
                  motionGroups[i].addSample(0);
                  JPanel graph = group2panel.get(motionGroups[i]);
                  graph.repaint();
                }
              }
            }
            groupsInPacket.clear();
          }

          // Only parse line started with 'g'
          //
          else if (str.length() > 0 && str.charAt(0) == 'g') {

            // Each value is the text after its key up to the next ';'; group=3; level=42;
            // threshold=10; gives group 3 and level 42. A value that is not an integer makes
            // parseInt throw NumberFormatException. Neither catch clause handles it, so reading
            // ends and run's finally block sets the stop request.
            int index = str.indexOf("group=");
            String st = str.substring(index + 6);
            index = st.indexOf(';');
            int group = Integer.parseInt(st.substring(0, index));

            index = str.indexOf("level=");
            st = str.substring(index + 6);
            index = st.indexOf(';');
            int level = Integer.parseInt(st.substring(0, index));

            // The threshold is validated but not used.
            index = str.indexOf("threshold=");
            st = str.substring(index + 10);
            index = st.indexOf(';');
            Integer.parseInt(st.substring(0, index));

            synchronized (this) {
              // Levels for ids outside the array, or for closed or other-camera groups, are
              // dropped.
              if (group < motionGroups.length && motionGroups[group] != null) {
                motionGroups[group].addSample(level);
                JPanel graph = group2panel.get(motionGroups[group]);
                graph.repaint();
                groupsInPacket.put(motionGroups[group], "dummy value");
              }
            }
          }
          str = reader.readLine();
        }
      }
      catch (IOException ex) {
        // I/O and interrupt errors are printed, and the outer loop reconnects.
        ex.printStackTrace(System.err);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace(System.err);
      }
      finally {
        try {
          if (reader != null) {
            reader.close();
            reader = null;
          }
        }
        catch (IOException ex) {
          ex.printStackTrace(System.err);
        }
      }
    }
  }

  @Override
  public void run() {
    try {
      // Spins until the desktop resize listener from init has recorded a nonzero size, since
      // calcBounds and the frame listeners scale by it.
      while (desktopWidth == 0 || desktopHeight == 0) {
        Thread.yield();
      }
      initGUI();
      // Enables the panel once the frames and tabs exist.
      setEnabled(true);
      displayMotionData();
    }
    catch (IOException e) {
      e.printStackTrace(System.err);
    }
    finally {

      // Release a stop request that this thread can no longer answer.
      //
      synchronized (this) {
        stopMotionData = true;
        notify();
      }
    }
  }

  /**
   * Object to store motion group data.
   * 
   */
  private class MotionGroup {

    /**
     * Indicator that motion in this group should be included.
     */
    public final static int INCLUDE = 1;

    /**
     * Indicator that motion in this group should be excluded.
     */
    public final static int EXCLUDE = 2;

    /**
     * Scale of the window coordinates.
     */
    public final static int MAX = 9999;

    /** Number of samples in history. */
    public final static int NUMSAMPLES = 200;

    /**
     * Group ID.
     */
    private int id;

    /**
     * Group name.
     */
    private String name;

    /**
     * Source image being measured.
     */
    private int imageSource;

    /**
     * Left side of motion group, measured in <code>MAX</code>.
     */
    private int left;

    /**
     * Right side of motion group, measured in <code>MAX</code>.
     */
    private int right;

    /**
     * Top side of motion group, measured in <code>MAX</code>.
     */
    private int top;

    /**
     * Bottom side of motion group, measured in <code>MAX</code>.
     */
    private int bottom;

    /**
     * Include or exclude flag.
     */
    private int windowType;

    /**
     * Sensitivity value.
     */
    private int sensitivity;

    /**
     * History delta value.
     */
    private int history;

    /**
     * Object size value.
     */
    private int objectSize;

    /**
     * Sample data.
     */
    private int[] samples = new int[NUMSAMPLES];

    /**
     * Current position in <code>samples</code>.
     */
    private int samplesPos = 0;

    /**
     * Creates a new group.
     */
    public MotionGroup(String name, int imageSource, int left, int right, int top, int bottom,
        int windowType, int sensitivity, int history, int objectSize) {
      // Leaves id at 0 and samples empty; only the properties constructor reads an id.
      this.name = name;
      this.imageSource = imageSource;
      this.left = left;
      this.right = right;
      this.top = top;
      this.bottom = bottom;
      this.windowType = windowType;
      this.sensitivity = sensitivity;
      this.history = history;
      this.objectSize = objectSize;
    }

    /**
     * Copies motion group from a <code>Hashtable</code>.
     */
    public MotionGroup(String propertyPrefix, Hashtable<String, String> properties) {
      // The id is the text after the last '.' minus its first character, so a prefix ending in .M3
      // gives 3. A missing numeric key makes parseInt throw NumberFormatException, and a missing
      // WindowType throws NullPointerException.
      id = Integer.parseInt(propertyPrefix.substring(propertyPrefix.lastIndexOf('.') + 2));
      name = properties.get(propertyPrefix + ".Name");
      imageSource = Integer.parseInt(properties.get(propertyPrefix + ".ImageSource"));
      left = Integer.parseInt(properties.get(propertyPrefix + ".Left"));
      right = Integer.parseInt(properties.get(propertyPrefix + ".Right"));
      top = Integer.parseInt(properties.get(propertyPrefix + ".Top"));
      bottom = Integer.parseInt(properties.get(propertyPrefix + ".Bottom"));
      // Any WindowType other than include is read as exclude.
      windowType = properties.get(propertyPrefix + ".WindowType").equals("include") ? INCLUDE
          : EXCLUDE;
      sensitivity = Integer.parseInt(properties.get(propertyPrefix + ".Sensitivity"));
      history = Integer.parseInt(properties.get(propertyPrefix + ".History"));
      objectSize = Integer.parseInt(properties.get(propertyPrefix + ".ObjectSize"));
    }

    public int getID() {
      return id;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public int getImageSource() {
      return imageSource;
    }

    public int getLeft() {
      return left;
    }

    public void setLeft(int left) {
      this.left = left;
    }

    public int getRight() {
      return right;
    }

    public void setRight(int right) {
      this.right = right;
    }

    public int getTop() {
      return top;
    }

    public void setTop(int top) {
      this.top = top;
    }

    public int getBottom() {
      return bottom;
    }

    public void setBottom(int bottom) {
      this.bottom = bottom;
    }

    public int getWindowType() {
      return windowType;
    }

    public void setWindowType(int windowType) {
      this.windowType = windowType;
    }

    public int getSensitivity() {
      return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
      this.sensitivity = sensitivity;
    }

    public int getHistory() {
      return history;
    }

    public void setHistory(int history) {
      this.history = history;
    }

    public int getObjectSize() {
      return objectSize;
    }

    public void setObjectSize(int objectSize) {
      this.objectSize = objectSize;
    }

    /**
     * Copies sample data in graph order.
     */
    public synchronized void copySamples(int[] s) {
      // samplesPos is the oldest entry (the next to be overwritten), so copying from it and
      // wrapping yields oldest to newest. Example: after 201 samples, samplesPos is 1 and
      // samples[0] holds the newest, which ends up last.
      int i = samplesPos;
      for (int j = 0; j < s.length; j++) {
        s[j] = samples[i++];
        if (i == samples.length) {
          i = 0;
        }
      }
    }

    /**
     * Adds a new sample to the end of the history.
     */
    public synchronized void addSample(int sample) {
      // Overwrites the oldest entry and advances the ring position, wrapping at NUMSAMPLES. It is
      // synchronized with copySamples because the reader thread adds samples while the Swing
      // thread paints.
      samples[samplesPos++] = sample;
      if (samplesPos == samples.length) {
        samplesPos = 0;
      }
    }

    /**
     * Zeroes the history without moving samplesPos.
     */
    public synchronized void clearSamples() {
      for (int i = 0; i < samples.length; i++) {
        samples[i] = 0;
      }
    }

  }

}
