package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Interface implemented by each card in a deck.
 */
public interface Card
{
  /**
   * Return the Swing component that contains the required UI.
   */
  public JComponent getPanel();

  /**
   * Return the string that identifies the panel to the deck.
   * 
   * @return panel tag
   */
  public String getTag();

  /**
   * Get the card name
   */
  public String getName();
  
  /**
   * Return the button that should be defaulted when this card is selected.
   */
  public JButton getDefaultButton();

  /**
   * Return the action for this card's help button
   */
  public Action getHelpAction();

  /**
   * Return the string to display as a tool tip for this card
   */
  public String getToolTipText();

  /**
   * Initialise this card.
   */
  public void initialize();
}
