package uk.co.norrotec.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Provides a grid bag panel with a concise API. The preferred component size
 * will be used. If more space is available then it will be distributed
 * according to weightx and weighty. All visible components have two insets
 * (horizontal and vertical). Internal padding is not used.
 */
@SuppressWarnings("serial")
public class GridBagPanel extends JPanel
{
  /**
   * Next free row index; each call to createConstraints() claims one row, so components are
   * stacked in the order they are added.
   */
  private int gridy;

  /**
   * Return a grid bag pane in which the preferred component size will be used.
   * If more space is available then it will be distributed according to weightx
   * and weighty. All visible components have two insets (horizontal and
   * vertical). Internal padding is not used.
   */
  public GridBagPanel()
  {
    super();
    setLayout(new GridBagLayout());
    gridy = 0;
  }

  /**
   * Create and return constraints that will display a component according to
   * the desired policy.
   * 
   * @param gridx
   *          the initial gridx value
   * @param gridy
   *          the initial gridy value
   */
  public static GridBagConstraints createConstraints(int gridx, int gridy)
  {
    GridBagConstraints result = new GridBagConstraints();
    result.gridx = gridx;
    result.gridy = gridy;
    result.gridwidth = 1;
    result.gridheight = 1;
    result.weightx = 0d;
    result.weighty = 0d;
    // Insets are 2 pixels at the top and bottom and 5 at the left and right, so neighbouring cells
    // are 4 pixels apart vertically and 10 horizontally.
    result.insets = new Insets(2, 5, 2, 5);
    result.anchor = GridBagConstraints.NORTHWEST;
    result.fill = GridBagConstraints.NONE;
    return result;
  }

  /**
   * Return constraints for the next row.
   * 
   * @return constraints
   */
  public GridBagConstraints createConstraints()
  {
    // Post-increment: the current row is returned and the counter advances, so every add method
    // uses exactly one row.
    return createConstraints(0, gridy++);
  }

  /**
   * Add a title to the card.
   * 
   * @param title
   *          descriptive heading
   */
  public void addTitle(String title)
  {
    JLabel heading = Gui.createDialogHeading(title, 16);
    GridBagConstraints gbc = createConstraints();
    // Spans both the label column and the component column, so it is centred across the full
    // width.
    gbc.gridwidth = 2;
    gbc.anchor = GridBagConstraints.CENTER;
    add(heading, gbc);
  }

  /**
   * Add a component
   * 
   * @param label
   *          label to be associated with the component
   * @param component
   *          component to add
   */
  public void addComponent(JLabel label, JComponent component)
  {
    GridBagConstraints gbc = createConstraints();
    // The same constraints object is reused for the second cell; this is safe because add() copies
    // the constraints.
    add(label, gbc);
    // Only text fields are stretched to fill column 1; other components keep their preferred
    // width.
    gbc.fill = (component instanceof JTextField) ? GridBagConstraints.HORIZONTAL
        : GridBagConstraints.NONE;
    gbc.gridx = 1;
    add(component, gbc);
  }

  /**
   * Add a text field.
   * 
   * @param name
   *          name of field
   * @param toolTip
   *          text to display when user hovers over field
   * @return the new component
   */
  public JTextField addTextField(String name, String toolTip)
  {
    JLabel label = new JLabel(name + ":", SwingConstants.LEFT);
    if (toolTip != null)
      label.setToolTipText(toolTip);

    // Configure text field
    JTextField text = new JTextField(20);
    // Links the label to the field, which makes the label's mnemonic and accessibility information
    // refer to the text field.
    label.setLabelFor(text);

    // Install text field
    addComponent(label, text);
    if (toolTip != null)
      text.setToolTipText(toolTip);
    return text;
  }

  /**
   * Add a component
   * 
   * @param component
   *          component to add
   */
  public void addComponent(JComponent component)
  {
    GridBagConstraints gbc = createConstraints();
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(component, gbc);
  }

  /**
   * Add a text component
   * 
   * @param text
   *          text to display
   * @return the label component for the added text
   */
  public JLabel addText(String text)
  {
    JLabel label = new JLabel(text);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setAlignmentX(0.5f);
    GridBagConstraints gbc = createConstraints();
    gbc.gridwidth = 2;
    add(label, gbc);
    return label;
  }

  /**
   * Add filler component.
   */
  public void addFiller()
  {
    GridBagConstraints gbc = createConstraints();
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // The only vertical weight set in this class, so extra height goes here; adding it last pushes
    // earlier rows to the top.
    gbc.weighty = 1d;
    add(Box.createGlue(), gbc);
  }

  /**
   * Add spacer component.
   */
  public void addSpacer(int height)
  {
    GridBagConstraints gbc = createConstraints();
    gbc.gridwidth = 2;
    // Zero insets make the gap exactly the given height, with no extra 4 pixels from the default
    // insets.
    gbc.insets = new Insets(0, 0, 0, 0);
    add(Box.createVerticalStrut(height), gbc);
  }

  /**
   * Add a component that provides a label and graphical component.
   * 
   * @param component
   *          component to add
   */
  public void addComponent(WComponent component)
  {
    JLabel label = component.getLabel();
    JComponent c = component.getComponent();
    // Components without a label take the full two-column width.
    if (label != null)
      addComponent(label, c);
    else
      addComponent(c);
  }
}
