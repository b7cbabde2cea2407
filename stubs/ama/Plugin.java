package ama;

/**
 * Stand-in for the media applet's plug-in interface: the calls the applet makes on a plug-in that it loads.
 */
public interface Plugin {

  /**
   * Hands the applet to the plug-in before the applet is laid out.
   */
  void init(MediaApplet mediaApplet);

  /**
   * Called when the applet is shown.
   */
  void start();

  /**
   * Called when the applet is hidden.
   */
  void stop();

}
