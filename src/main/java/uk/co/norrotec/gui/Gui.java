package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Utility and factory methods
 * 
 */
public class Gui
{
  /**
   * Fixed highlight colours: light red marks an error and light yellow marks an unapplied change.
   */
  public static final Color COLOUR_BACKGROUND_ERROR = new Color(255, 200, 200);
  public static final Color COLOUR_BACKGROUND_UNAPPLIED = new Color(255, 255, 200);
  /**
   * These come from the look and feel when the class is loaded, so they reflect whatever look and
   * feel is installed at that moment and may be null.
   */
  public static final Color COLOUR_BACKGROUND_NORMAL = UIManager.getColor("TextField.background");
  public static final Color COLOUR_BACKGROUND_INACTIVE = UIManager.getColor("TextField.inactiveBackground");
  public static final Color COLOUR_BACKGROUND_SELECTED = UIManager.getColor("TextField.selectionBackground");

  /**
   * Add a keyboard shortcut.
   */
  public static void addShortCut(JComponent c, String key, int code, int mods,
      Action action)
  {
    // The binding is active whenever focus is anywhere inside c, not only when c itself has focus.
    c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(code, mods), key);
    c.getActionMap().put(key, action);
  }

  /**
   * Add a short cut for the help action: hitting F1 has the same effect as
   * clicking the help button.
   */
  public static void addHelpShortCut(JComponent c, Action action)
  {
    addShortCut(c, "help", KeyEvent.VK_F1, 0, action);
  }

  /**
   * Shared by every component that uses the shortcut; each call toggles the global tooltip manager
   * on or off.
   */
  public static Action toolTipsAction = new AbstractAction("Tool tips")
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      ToolTipManager ttm = ToolTipManager.sharedInstance();
      ttm.setEnabled(!ttm.isEnabled());
    }
  };
  static
  {
    toolTipsAction.putValue(Action.SHORT_DESCRIPTION,
        "Enable display of tooltips");
  }

  /**
   * Add an action that inhibits/enables display of tooltips
   */
  public static void addEnableToolTipShortCut(JComponent c)
  {
    // Shift+F1 toggles tooltips, separately from plain F1, which is bound to help.
    addShortCut(c, "tooltip", KeyEvent.VK_F1,
        InputEvent.SHIFT_MASK, toolTipsAction);
  }

  /**
   * Enable/disable a component
   * 
   * @param c
   *          component to update
   * @param enabled
   *          enable component iff true
   */
  public static void setEnabled(JComponent c, boolean enabled)
  {
    c.setEnabled(enabled);
    // Also removes a disabled component from the focus traversal order, so tabbing skips it.
    c.setFocusable(enabled);
  }

  /**
   * List cell renderer that delegates to another list cell renderer and sets
   * the tooltip text according to item index.
   */
  private static class WListCellRenderer implements ListCellRenderer
  {
    private ListCellRenderer renderer;
    private String[] tooltips;

    /**
     * Construct new object
     * @param renderer rendered to delegate to
     * @param tooltips tooltips for list items
     */
    WListCellRenderer(ListCellRenderer renderer, String[] tooltips)
    {
      this.renderer = renderer;
      // A copy is taken so that later changes to the caller's array do not affect the tooltips
      // shown.
      this.tooltips = tooltips.clone();
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus)
    {
      // The cast assumes the delegate renderer returns a JComponent, as the standard Swing
      // renderers do.
      JComponent result = (JComponent) renderer.getListCellRendererComponent(
          list, value, index, isSelected, cellHasFocus);
      
      // - Set tooltips - 
      if (index >= 0 && index < tooltips.length)
        result.setToolTipText(tooltips[index]);
      // An index of -1 (the closed combo box display) or beyond the array leaves the tooltip as
      // the delegate set it.
      return result;
    }
    
  }

  /**
   * Set the tool tip text for a combo box from option details
   */
  public static void setToolTipText(JComboBox comboBox, String[] tooltips)
  {
    ListCellRenderer existingRenderer = comboBox.getRenderer();
    // The existing renderer is wrapped rather than replaced, so the current look and feel
    // rendering is kept.
    comboBox.setRenderer(new WListCellRenderer(existingRenderer, tooltips));
  }

  /**
   * Set the tool tip text for a list from option details
   */
  public static void setToolTipText(JList list, String[] tooltips)
  {
    ListCellRenderer existingRenderer = list.getCellRenderer();
    list.setCellRenderer(new WListCellRenderer(existingRenderer, tooltips));
  }

  /**
   * Create and return a label with predefined heading formatting
   * 
   * @param heading
   *          heading text to display
   * @param fontSize
   *          font size in points
   */
  public static JLabel createDialogHeading(String heading, int fontSize)
  {
    JLabel label = new JLabel(heading);
    Font font = new Font("SansSerif", Font.BOLD, fontSize);
    label.setFont(font);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setAlignmentX(0.5f);
    label.setBorder(BorderFactory.createEmptyBorder(3, 0, 5, 0));
    return label;
  }

  /**
   * Create and return a label with predefined heading formatting
   * 
   * @param heading
   *          heading text to display
   */
  public static JLabel createDialogHeading(String heading)
  {
    return createDialogHeading(heading, 16);
  }

  /**
   * Set application class name. This method uses reflection to set a private
   * field of the toolkit to the required value.
   * 
   * @param name
   *          name to associate with application
   */
  public static void setAppClassName(String name)
  {
    try
    {
      // Get default toolkit. Assume that this will be an X toolkit
      Toolkit toolkit = Toolkit.getDefaultToolkit();

      // Get field
      Field f = toolkit.getClass().getDeclaredField("awtAppClassName");
      // Reflection on a private toolkit field; if the field is missing or access is refused, the
      // catch below swallows the failure and the call has no effect.
      f.setAccessible(true);

      // Set field
      f.set(toolkit, name);
    }
    catch (Exception ex)
    {
      /*
       * Ignore any reflection errors as they only mean that we are not running
       * the assumed X implementation of the abstract toolkit
       */
    }
  }

  /**
   * Return the width of a text string in pixels.
   * 
   * @param text
   *          text to be rendered
   * @return the width of the string when rendered with the same margin
   *         specification as a JTextField.
   */
  public static int getTextWidth(String text)
  {
    // A temporary field is used only to read the look-and-feel font and insets, so the result
    // matches a real JTextField.
    JTextField field = new JTextField();

    // Calculate horizontal inset
    Insets insets = field.getInsets();

    // Get required component width
    FontMetrics metrics = field.getFontMetrics(field.getFont());
    return metrics.stringWidth(text) + insets.left + insets.right;
  }

  /**
   * Return the width of a text string in pixels.
   * 
   * @param chars
   *          number of characters to be rendered
   * @return the width of the string when rendered with the same margin
   *         specification as a JTextField.
   */
  public static int getTextWidth(int chars)
  {
    JTextField field = new JTextField();

    // Calculate horizontal inset
    Insets insets = field.getInsets();

    // Get required component width
    FontMetrics metrics = field.getFontMetrics(field.getFont());
    // Width is based on the digit zero, for example 10 characters at 7 pixels each plus 2 pixels
    // of inset on each side gives 74 pixels.
    return metrics.charWidth('0') * chars + insets.left + insets.right;
  }

  /**
   * Select tool tip text according to rendered length. This routine will return
   * toolTip if maxWidth is non-zero and the text requires at least maxWidth
   * pixels to render. It will otherwise return label.
   * 
   * @param label
   *          default tool tip if text is short
   * @param toolTip
   *          text fully describing label
   * @param maxWidth
   *          maximum field width
   * @return label or toolTip according to the rules above.
   */
  public static String selectToolTipText(String label, String toolTip,
      int maxWidth)
  {
    // Limit in characters, not pixels; a longer tooltip is cut to 80 characters and "..." is
    // added.
    final int maxToolTipWidth = 80;

    // Use the tool tip only when the text does not fit the field
    if (maxWidth != 0 && getTextWidth(toolTip) >= maxWidth)
    {
      // Limit tooltip to reasonable length
      if (toolTip.length() > maxToolTipWidth)
        toolTip = toolTip.substring(0, maxToolTipWidth) + "...";
      return toolTip;
    }
    else
      return label;
  }
}
