package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.ValueListener;

/**
 * Simple card with its name as a title and a centred text label as the body.
 *
 */

public class TextCard implements TreeCard
{

    /**
     * Card tag.
     */
    private String tag;

    /**
     * Name that appears in the tag tree.
     */
    private String name;

    /** Static body of card. */
    private String text;

    /** Tool tip text. */
    private String toolTip;

    /** Help action. */
    private Action helpAction;

    /** Panel containing the message card. */
    private GridBagPanel panel;


    /**
     * Construct text card.
     *
     * @param tag1
     *            The tag identifying the card.
     *
     * @param name1
     *            Name to display in the tree and as the title.
     *
     * @param text1
     *            Text to be added to the card.
     */

    public TextCard(String tag1, String name1, String text1)
    {
        tag = tag1;
        name = name1;
        text = text1;
        toolTip = null;
        helpAction = null;
        // The panel is built once here. Later changes to the tool tip or help action do not alter
        // its content.
        panel = new GridBagPanel();
        panel.addTitle(name);
        // The text is placed in a plain JLabel, so it is shown as given, not escaped.
        JLabel label = new JLabel(text);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        panel.addComponent(label);
    }


    /**
     * Return panel of this card.
     *
     * @return Panel containing the card contents.
     */

    public JComponent getPanel()
    {
        return panel;
    }


    /**
     * Return tag identifying this card.
     *
     * @return Tag identifying this card.
     */

    @Override
    public String getTag()
    {
        return tag;
    }


    /**
     * Return name that appears in the tag tree.
     *
     * @return Name that appears in the tag tree.
     */

    public String getName()
    {
        return name;
    }


    /**
     * Return default button.
     *
     * @return Always {@code null}; this card has no default button.
     */

    public JButton getDefaultButton()
    {
        return null;
    }


    /**
     * Return tool tip text.
     *
     * @return The tool tip text for this card.
     */

    public String getToolTipText()
    {
        return toolTip;
    }


    /**
     * Return help action.
     *
     * @return The help action attached to this card.
     */

    public Action getHelpAction()
    {
        return helpAction;
    }


    /**
     * Perform initialisation when card is displayed.
     */

    public void initialize()
    {
        // No action
    }


    /**
     * Set tool tip text.
     *
     * @param text
     *            Tool tip text.
     */

    public void setToolTipText(String text)
    {
        toolTip = text;
    }


    /**
     * Set help action.
     *
     * @param helpAction1
     *            The action to be attached to help request.
     */

    public void setHelpAction(Action helpAction1)
    {
        helpAction = helpAction1;
    }


    /**
     * Return flag showing that there are unapplied changes in this card.
     *
     * @return Always {@code false}.
     */

    public boolean hasUnappliedChanges()
    {
        // A text card never reports changes or errors, so the tree always renders it with the
        // normal background. It also never fires status events, so the status listeners are
        // ignored.
        return false;
    }


    /**
     * Return flag showing that there is an error in this card.
     *
     * @return Always {@code false}.
     */

    public boolean hasError()
    {
        return false;
    }


    /**
     * Do nothing.
     *
     * @param listener
     *            Ignored.
     */

    public void addStatusListener(ValueListener listener)
    {
    }


    /**
     * Do nothing.
     *
     * @param listener
     *            Ignored.
     */

    public void removeStatusListener(ValueListener listener)
    {
    }

}
