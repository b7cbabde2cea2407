package md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.DesktopManager;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ama.MediaApplet;
import camserver.CamServer;

/**
 * Runs the plug-in in the media applet stand-in, as its main joins them, on a copy of the sample parameters and
 * with the camera server stand-in serving the sample motion data.
 */
public class MotionDetectionTest {

  /**
   * Shared by all tests, since the server is started once per class.
   */
  private static int port;

  private File params;

  private Frame frame;

  private MotionDetection plugin;

  private JDesktopPane desktop;

  private JTabbedPane tabs;

  @BeforeClass
  public static void startCamServer() throws Exception {
    // Binding to port 0 lets the system choose a free port; the socket is closed so CamServer can
    // bind the same port, and CamServer.main returns once its server threads are serving the
    // sample data.
    ServerSocket socket = new ServerSocket(0);
    port = socket.getLocalPort();
    socket.close();
    CamServer.main(new String[] { "" + port, "stubs/motiondata.txt" });
  }

  @After
  public void closeApplet() throws Exception {
    // Cleared so a later test sees the plug-in's defaults again.
    System.clearProperty("ama_md-snap");
    System.clearProperty("ama_md-path");
    onEdt(() -> {
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ICONIFIED));
      frame.dispose();
    });
  }

  private static Properties load(String path) throws Exception {
    Properties properties = new Properties();
    InputStream in = new FileInputStream(path);
    properties.load(in);
    in.close();
    return properties;
  }

  private static Properties sample() throws Exception {
    return load("stubs/params.properties");
  }

  /**
   * Read afresh on each call, so assertions see what ParamTool stored after its latest change.
   */
  private Properties saved() throws Exception {
    return load(params.getPath());
  }

  /**
   * Starts the applet with the plug-in for image source 0 and waits for its windows.
   */
  private void start(Properties properties) throws Exception {
    // A new path per test makes ParamTool.getDefaultParamTool load a new client instead of reusing
    // the previous test's parameters.
    params = File.createTempFile("params", ".properties");
    params.deleteOnExit();
    OutputStream out = new FileOutputStream(params);
    properties.store(out, null);
    out.close();
    open();
    // The empty task returns only after events queued before it have run, so the plug-in's windows
    // and tabs are in place.
    waitFor(() -> plugin.isEnabled());
    onEdt(() -> { });
  }

  /**
   * Starts the applet with the plug-in for image source 0 on the parameter file <code>params</code>.
   */
  private void open() throws Exception {
    System.setProperty("camera.params", params.getPath());
    System.setProperty("camera.url", "http://localhost:" + port + "/");
    System.setProperty("camera", "1");
    MediaApplet.main(new String[] { "md.MotionDetection" });
    // Frames of earlier tests stay listed after dispose, but only live ones are displayable; the
    // last one listed wins.
    for (Frame f : Frame.getFrames()) {
      if (f.isDisplayable()) {
        frame = f;
      }
    }
    plugin = find(frame, MotionDetection.class).get(0);
    desktop = find(frame, JDesktopPane.class).get(0);
    tabs = find(plugin, JTabbedPane.class).get(0);
  }

  /**
   * Depth-first, in component order; a match that is itself a Container is searched too, and
   * get(0) on an empty result throws.
   */
  private static <T> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component c : container.getComponents()) {
      if (type.isInstance(c)) {
        found.add(type.cast(c));
      }
      if (c instanceof Container) {
        found.addAll(find((Container) c, type));
      }
    }
    return found;
  }

  /**
   * Gathers the option panes of every showing JDialog.
   */
  private static List<JOptionPane> dialogs() {
    List<JOptionPane> panes = new ArrayList<JOptionPane>();
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isShowing()) {
        panes.addAll(find(w, JOptionPane.class));
      }
    }
    return panes;
  }

  /**
   * Waits for a message dialog, closes it and returns its message.
   */
  private static String dismissDialog() throws Exception {
    // The message is read after dispose, which leaves the pane's fields intact.
    waitFor(() -> !dialogs().isEmpty());
    final JOptionPane pane = dialogs().get(0);
    onEdt(() -> ((Window) pane.getTopLevelAncestor()).dispose());
    return pane.getMessage().toString();
  }

  /**
   * Returns null when no button has the text, so a caller's doClick would throw.
   */
  private AbstractButton button(String text) {
    for (AbstractButton b : find(plugin, AbstractButton.class)) {
      if (text.equals(b.getText())) {
        return b;
      }
    }
    return null;
  }

  private JInternalFrame window(String title) {
    for (JInternalFrame f : desktop.getAllFrames()) {
      if (title.equals(f.getTitle())) {
        return f;
      }
    }
    return null;
  }

  /**
   * indexOfTab gives -1 for an unknown title, which getComponentAt rejects.
   */
  private Container tab(String id) {
    return (Container) tabs.getComponentAt(tabs.indexOfTab(id));
  }

  /**
   * Maps a 0..9999 scale to desktop pixels with truncating division; on a 640x480 desktop, left
   * 1000 gives 640000/9999 = 64 and top 2000 gives 960000/9999 = 96.
   */
  private Rectangle bounds(int left, int top, int right, int bottom) {
    int w = desktop.getWidth();
    int h = desktop.getHeight();
    return new Rectangle(left * w / 9999, top * h / 9999, (right - left) * w / 9999, (bottom - top) * h / 9999);
  }

  /**
   * invokeAndWait blocks until the task has run and must not be called from the event thread
   * itself.
   */
  private static void onEdt(Runnable runnable) throws Exception {
    EventQueue.invokeAndWait(runnable);
  }

  /**
   * Polls up to 100 times 100 ms apart, about ten seconds; the final check fails the test when the
   * condition never holds.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.call());
  }

  @Test
  public void loadShowsTheWindowsOfTheViewedImageSource() throws Exception {
    start(sample());
    assertEquals(2, desktop.getAllFrames().length);
    assertEquals(bounds(1000, 2000, 4000, 6000), window("[0] Door").getBounds());
    assertEquals(bounds(6000, 1000, 9000, 4000), window("[1] Tree").getBounds());
    assertEquals(2, tabs.getTabCount());
  }

  @Test
  public void addWindowTakesTheLowestFreeGroupForTheViewedImageSource() throws Exception {
    start(sample());
    onEdt(() -> button("Add Window").doClick());
    // ParamTool.addGroup takes the lowest n with no group, and with M0, M1 and M3 present that is
    // 2.
    assertEquals(bounds(3000, 3000, 7000, 7000), window("[2] New Window").getBounds());
    assertEquals(3, tabs.getTabCount());
    assertEquals("0", saved().getProperty("root.Motion.M2.ImageSource"));
    assertEquals("New Window", saved().getProperty("root.Motion.M2.Name"));
  }

  @Test
  public void saveWritesTheEditedWindow() throws Exception {
    start(sample());
    // The window is looked up by its new title, so renaming in the text field must retitle it
    // within this task.
    onEdt(() -> {
      find(tab("0"), JTextField.class).get(0).setText("Front Door");
      find(tab("0"), JSlider.class).get(0).setValue(60);
      window("[0] Front Door").setLocation(0, 0);
    });
    onEdt(() -> button("Save").doClick());
    Properties saved = saved();
    assertEquals("Front Door", saved.getProperty("root.Motion.M0.Name"));
    assertEquals("60", saved.getProperty("root.Motion.M0.ObjectSize"));
    assertEquals("0", saved.getProperty("root.Motion.M0.Left"));
    assertEquals("0", saved.getProperty("root.Motion.M0.Top"));
    // A disabled Save means no unsaved edits remain.
    assertFalse(button("Save").isEnabled());
  }

  @Test
  public void closingAWindowRemovesItsGroup() throws Exception {
    start(sample());
    // The saved file loses M0 while M3 keeps its name, so groups are not renumbered.
    onEdt(() -> window("[0] Door").doDefaultCloseAction());
    assertNull(saved().getProperty("root.Motion.M0.Name"));
    assertEquals("Gate", saved().getProperty("root.Motion.M3.Name"));
    assertEquals(-1, tabs.indexOfTab("0"));
    assertEquals(1, desktop.getAllFrames().length);
  }

  @Test
  public void viewSelectedWindowHidesTheOthers() throws Exception {
    start(sample());
    onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("0")));
    onEdt(() -> button("View Selected Window").doClick());
    assertTrue(window("[0] Door").isVisible());
    assertFalse(window("[1] Tree").isVisible());
    onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("1")));
    assertFalse(window("[0] Door").isVisible());
    assertTrue(window("[1] Tree").isVisible());
  }

  @Test
  public void draggedWindowStaysInsideOnTheSnapGrid() throws Exception {
    // With a snap grid of 8, a drag 50 px left and 1000 px down must be held at x 0, inside the
    // bottom edge and on the grid.
    System.setProperty("ama_md-snap", "8");
    start(sample());
    final JInternalFrame door = window("[0] Door");
    onEdt(() -> {
      DesktopManager manager = desktop.getDesktopManager();
      manager.beginDraggingFrame(door);
      manager.dragFrame(door, -50, 1000);
      manager.endDraggingFrame(door);
    });
    Rectangle moved = door.getBounds();
    assertEquals(0, moved.x);
    assertTrue(moved.y + moved.height <= desktop.getHeight() && moved.y % 8 == 0 && moved.height % 8 == 0);
    assertTrue(button("Save").isEnabled());
    onEdt(() -> {
      DesktopManager manager = desktop.getDesktopManager();
      manager.beginResizingFrame(door, 0);
      manager.resizeFrame(door, 100, 100, 2000, 50);
      manager.endResizingFrame(door);
    });
    // 100 and 50 snap down to 96 and 48, and 96 + 536 keeps the right edge within a 640 wide
    // desktop.
    assertEquals(new Rectangle(96, 96, 536, 48), door.getBounds());
  }

  @Test
  public void addWindowBeyondTenGroupsShowsTheCameraMessage() throws Exception {
    Properties properties = sample();
    // Copies M3 into M4 to M10, giving ten groups with M0, M1 and M3, which is ParamTool's limit,
    // so addGroup throws a message containing 10.
    for (int n = 4; n <= 10; n++) {
      for (String key : properties.stringPropertyNames()) {
        if (key.startsWith("root.Motion.M3.")) {
          properties.setProperty(key.replace("M3", "M" + n), properties.getProperty(key));
        }
      }
    }
    start(properties);
    // invokeLater, because the modal dialog would block invokeAndWait until dismissed.
    EventQueue.invokeLater(() -> button("Add Window").doClick());
    assertTrue(dismissDialog().contains("10"));
    waitFor(() -> !button("Add Window").isEnabled());
    // The failed add leaves no M2 behind.
    assertNull(saved().getProperty("root.Motion.M2.Name"));
  }

  /**
   * Paints the graph into a 200x100 image; each column is scanned bottom to top, so the topmost
   * red or blue pixel sets it: red at row 40 gives 60, blue at row 75 gives -25, and a column with
   * neither stays 0.
   */
  private int[] levels(final JPanel graph) throws Exception {
    final BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    onEdt(() -> graph.paint(image.getGraphics()));
    int[] levels = new int[200];
    for (int x = 0; x < 200; x++) {
      for (int y = 99; y >= 0; y--) {
        int rgb = image.getRGB(x, y) & 0xffffff;
        if (rgb == (Color.RED.getRGB() & 0xffffff)) {
          levels[x] = 100 - y;
        }
        else if (rgb == (Color.BLUE.getRGB() & 0xffffff)) {
          levels[x] = y - 100;
        }
      }
    }
    return levels;
  }

  @Test
  public void activityGraphFollowsTheStreamUntilStopped() throws Exception {
    start(sample());
    final JPanel graph = find(tab("0"), JPanel.class).get(0);
    // The sample stream must reach both extremes before the plotted values are checked.
    waitFor(() -> {
      int[] levels = levels(graph);
      Arrays.sort(levels);
      return levels[0] == -25 && levels[199] == 60;
    });
    for (int level : levels(graph)) {
      assertTrue(level > 30 || level <= 0 && level >= -30);
    }
    // Iconifying stops the plug-in; with packets every 200 ms, an unchanged graph after a second
    // shows the stream is no longer followed.
    onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ICONIFIED)));
    int[] stopped = levels(graph);
    Thread.sleep(1000);
    assertTrue(Arrays.equals(stopped, levels(graph)));
    // Restoring calls start again, after which the graph moves on.
    onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_DEICONIFIED)));
    waitFor(() -> !Arrays.equals(stopped, levels(graph)));
  }

  /**
   * The timeout makes the test fail if stop blocks after the parameter file could not be opened.
   */
  @Test(timeout = 10000)
  public void stopReturnsWhenTheParametersCannotBeRead() throws Exception {
    params = new File("target/missing.properties");
    open();
    plugin.stop();
  }

  @Test
  public void unexpectedContentTypeIsShownOncePerStart() throws Exception {
    // CamServer has no context for this path, so the plug-in gets a reply with another content
    // type, expected to be named text/html.
    System.setProperty("ama_md-path", "motion/none.cgi");
    start(sample());
    assertTrue(dismissDialog().contains("text/html"));
    // Within one start the message is shown only once; iconifying and restoring starts anew and
    // shows it again.
    Thread.sleep(1000);
    assertTrue(dialogs().isEmpty());
    onEdt(() -> {
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ICONIFIED));
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_DEICONIFIED));
    });
    assertTrue(dismissDialog().contains("text/html"));
  }

}
