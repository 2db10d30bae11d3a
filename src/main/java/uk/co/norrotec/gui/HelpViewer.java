package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Variable;

/**
 * Invokes HTML help using appropriate viewer.
 */
public class HelpViewer
{
  private Variable<Boolean> useBrowser;
  private BrowserHtmlViewer browserViewer;
  private JavaHtmlViewer javaViewer;
  /**
   * Prefix to add to error IDs so that they can be uniquely identified.
   */
  private String errorPrefix;

  /**
   * Create help viewer.
   * 
   * @param parent
   *          parent window to dialog
   * @param title
   *          caption for viewer window
   * @param b
   *          boolean Variable that selects between JavaHtmlViewer and
   *          BrowserHtmlViewer.
   */
  public HelpViewer(WWindow parent, String title, Variable<Boolean> b)
  {
    useBrowser = b;
    errorPrefix = "";

    // Install browser viewer.
    ClassLoader classLoader = HelpViewer.class.getClassLoader();
    try
    {
      // getTempDir is looked up by reflection, so it is only used when the class loader provides
      // such a method; with any other loader the browser viewer stays unavailable.
      Method method = classLoader.getClass().getMethod("getTempDir");
      File tempDir = (File) method.invoke(classLoader);
      browserViewer = new BrowserHtmlViewer(tempDir);
    }
    catch (Exception ex)
    {
      // Ignore exceptions as we will not use browser viewer
      browserViewer = null;
    }

    // Prepare Java viewer
    javaViewer = new JavaHtmlViewer(parent);
    javaViewer.setTitle(title);
  }

  /**
   * Request help from viewer.
   */
  public void view(String id)
  {
    Event.checkIsEventDispatchThread();

    // Extract base page and anchor
    String pageUrl;
    String anchor;
    int hashIndex = id.indexOf('#');
    // A '#' at index 0 is not treated as a separator, so the whole id becomes the page name.
    if (hashIndex > 0)
    {
      pageUrl = id.substring(0, hashIndex);
      anchor = id.substring(hashIndex + 1);
    }
    else
    {
      pageUrl = id;
      anchor = null;
    }

    // Select HTML viewer
    HtmlViewer viewer = javaViewer;
    // The preference is read on every call, so changing it takes effect without rebuilding the
    // viewer; the Java viewer is the fallback when there is no browser viewer.
    if (useBrowser.getValue() && browserViewer != null)
      viewer = browserViewer;

    // Show help
    viewer.show("doc/" + pageUrl + ".html", anchor);
  }

  /**
   * Request help for an error from viewer.
   */
  public void viewError(String name)
  {
    Event.checkIsEventDispatchThread();
    // An empty prefix by default, so error names are looked up as plain page ids until
    // setErrorPrefix is called.
    view(errorPrefix + name);
  }

  /**
   * Return an action to show help for the given id.
   * 
   * @return the Action
   */
  public Action getAction(final String anchor)
  {
    return new AbstractAction("Help")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Event.checkIsEventDispatchThread();
        view(anchor);
      }
    };
  }

  /**
   * Set error prefix.
   */
  public void setErrorPrefix(String prefix)
  {
    errorPrefix = prefix;
  }
}
