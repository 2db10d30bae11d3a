/*
 * Frame that can only be obtained through the create factory, which copies the icon from another
 * window when one is given.
 */
package uk.co.norrotec.gui;

import javax.swing.JFrame;

/** Frame. */
public class WFrame extends JFrame implements WWindow {
  /**
   * Keeps construction in create, so every frame passes through the same icon setup.
   */
  private WFrame() {
    // Do nothing, to prevent anyone instantiating the class directly.
  }

  /** Create a new frame.
   * @param application The application (null if the frame should be
   *                    created without an icon)
   */
  public static WFrame create(WWindow application) {
    WFrame frame = new WFrame();

    // A null application gives a frame with the default icon.
    if (application != null)
      frame.setIconImage(application.getIconImage());

    return frame;
  }
}
