package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Abstract card implementation with sensible default behaviour.
 * <ul>
 * <li><b>getName</b>Returns the tag value.</li>
 * <li><b>getDefaultButton</b>Returns null.</li>
 * <li><b>getHelpAction</b>Returns null.</li>
 * <li><b>getToolTipText</b>Returns null.</li>
 * <li><b>initialize</b>Takes no action.</li>
 * <li><b>isEnabled</b>Returns true.</li>
 * <li><b>hasUnappliedChanges</b>Returns false.</li>
 * <li><b>hasError</b>Returns false.</li>
 * </ul>
 */
public abstract class AbstractCard implements Card
{
  /*
   * (non-Javadoc)
   * 
   * @see uk.co.norrotec.gui.Card#getName()
   */
  @Override
  public String getName()
  {
    // By default the display name is the same as the deck tag, so subclasses only need to override
    // it when the two differ.
    return getTag();
  }

  /*
   * (non-Javadoc)
   * 
   * @see uk.co.norrotec.gui.Card#getDefaultButton()
   */
  @Override
  public JButton getDefaultButton()
  {
    // Null means that selecting this card sets no default button.
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see uk.co.norrotec.gui.Card#getHelpAction()
   */
  @Override
  public Action getHelpAction()
  {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see uk.co.norrotec.gui.Card#getToolTipText()
   */
  @Override
  public String getToolTipText()
  {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see uk.co.norrotec.gui.Card#initialize()
   */
  @Override
  public void initialize()
  {
  }

  /**
   * Return whether this card is enabled.
   */
  public boolean isEnabled()
  {
    // These status defaults describe a card that is always usable, never dirty and never in error;
    // subclasses that track edits or validation must override them.
    return true;
  }
  
  /**
   * Return whether this card has changes that have not been applied.
   */
  public boolean hasUnappliedChanges()
  {
    return false;
  }

  /**
   * Return whether this card has an error.
   */
  public boolean hasError()
  {
    return false;
  }

}
