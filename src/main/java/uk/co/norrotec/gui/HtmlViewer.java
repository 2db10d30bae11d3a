package uk.co.norrotec.gui;

/**
 * Interface to a generic HTML viewer.
 */
public interface HtmlViewer
{
  /**
   * Display a named page at an optional anchor position.
   * 
   * @param name
   *          relative page name (e.g. doc/index.html)
   * @param anchor
   *          page anchor; may be null.
   */
  public void show(String name, String anchor);
}
