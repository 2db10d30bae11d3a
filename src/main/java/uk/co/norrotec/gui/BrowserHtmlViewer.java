/*
 * Opens a help page in the external browser by resolving the page name against the base directory,
 * making it an absolute file URI, adding the anchor as fragment and passing it to Browser.browse.
 */
package uk.co.norrotec.gui;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import uk.co.norrotec.util.Browser;

/**
 * Display HTML by invoking Browser class.
 */
public class BrowserHtmlViewer implements HtmlViewer
{
  private File baseDir;

  /**
   * @param baseDir
   *          directory containing HTML pages
   */
  public BrowserHtmlViewer(File baseDir)
  {
    this.baseDir = baseDir;
  }

  /*
   * (non-Javadoc)
   * 
   * @see uk.co.norrotec.gui.HtmlViewer#show(java.lang.String,
   * java.lang.String)
   */
  @Override
  public void show(String name, String id)
  {
    try
    {
      File pageURL = new File(baseDir, name);
      URI pageURI = pageURL.getAbsoluteFile().toURI();
      // Rebuilding from scheme and scheme-specific part attaches id as the fragment, e.g. "intro"
      // gives file:/…/index.html#intro; a null id adds none.
      URI uri = new URI(pageURI.getScheme(), pageURI.getSchemeSpecificPart(), id);
      Browser.browse(uri);
    }
    catch (URISyntaxException e)
    {
      // On a malformed URI the trace is printed and no page opens.
      e.printStackTrace();
    }
  }
}
