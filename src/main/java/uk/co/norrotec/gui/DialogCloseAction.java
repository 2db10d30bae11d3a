package uk.co.norrotec.gui;

/**
 * Interface to be implemented by a dialog that needs to modify behaviour when
 * the user closes the window.
 */
public interface DialogCloseAction
{
  /**
   * Respond to a close window request.
   * 
   * @param window
   *          the window being closed
   */
  public void dialogClosing(WWindow window);
}
