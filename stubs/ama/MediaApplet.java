package ama;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the camera's media applet, the host that loads plug-ins. It shows a blank video browse window
 * and a tab for each plug-in beside it, and reads the applet's and the page's parameters from system
 * properties. It plays no video.
 */
public class MediaApplet extends JPanel {

  /**
   * Setting of the camera's base URL.
   */
  private final static String CAMERA_URL = "camera.url";

  /**
   * Video browse window, the plug-ins draw on top of it.
   */
  private JDesktopPane desktopPane;

  /**
   * Plug-in panels beside the video.
   */
  private JTabbedPane plugins;

  /**
   * Creates the video browse window of 640x480 and the plug-in area.
   */
  public MediaApplet() {
    super(new BorderLayout());
    desktopPane = new JDesktopPane();
    desktopPane.setBackground(Color.DARK_GRAY);
    desktopPane.setPreferredSize(new Dimension(640, 480));
    JPanel video = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    video.add(desktopPane);
    add(video, BorderLayout.WEST);
    plugins = new JTabbedPane();
    add(plugins, BorderLayout.CENTER);
    setPreferredSize(new Dimension(1000, 480));
  }

  public JDesktopPane getDesktopPane() {
    return desktopPane;
  }

  /**
   * Returns the applet parameter <code>name</code>, read from the system property of that name.
   */
  public String getParameter(String name) {
    return System.getProperty(name);
  }

  /**
   * Returns the page's query parameter <code>name</code>, read from the system property of that name.
   */
  public String getCGIParameter(String name) {
    return System.getProperty(name);
  }

  /**
   * Joins the camera's base URL with the path in the applet parameter <code>parameterName</code>, or with
   * <code>defaultPath</code> where it is unset, and with <code>query</code> where one is given.
   */
  public String buildURL(String parameterName, String defaultPath, String query) {
    String path = getParameter(parameterName);
    String url = System.getProperty(CAMERA_URL, "http://localhost:8080/") + (path != null ? path : defaultPath);
    return query != null ? url + "?" + query : url;
  }

  /**
   * Puts a plug-in's panel beside the video, titled with the panel's name. This stand-in has one place for
   * plug-ins, so <code>position</code> is not used.
   */
  public void addComponent(Component component, int position) {
    plugins.addTab(component.getName(), component);
  }

  /**
   * Loads the plug-ins named by class on the command line and runs them as the applet's page does: init before
   * the applet is laid out, start when it is shown, stop when it is iconified and start when it is restored.
   */
  public static void main(String[] args) throws Exception {
    MediaApplet applet = new MediaApplet();
    final Plugin[] loaded = new Plugin[args.length];
    for (int i = 0; i < args.length; i++) {
      loaded[i] = (Plugin) Class.forName(args[i]).getDeclaredConstructor().newInstance();
      loaded[i].init(applet);
    }
    JFrame frame = new JFrame("Media Applet");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {

      @Override
      public void windowIconified(WindowEvent e) {
        for (int i = 0; i < loaded.length; i++) {
          loaded[i].stop();
        }
      }

      @Override
      public void windowDeiconified(WindowEvent e) {
        for (int i = 0; i < loaded.length; i++) {
          loaded[i].start();
        }
      }

    });
    frame.setContentPane(applet);
    frame.pack();
    frame.setVisible(true);
    for (int i = 0; i < loaded.length; i++) {
      loaded[i].start();
    }
  }

}
