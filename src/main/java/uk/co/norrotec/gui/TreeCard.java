package uk.co.norrotec.gui;

import uk.co.norrotec.event.ValueListener;

/** Card for use in a tree or flow panel. */
public interface TreeCard extends Card
{
    /**
     * Return flag showing that there are unapplied changes in this card.
     *
     * @return {@code true} if there are unapplied changes in this card.
     */

    public boolean hasUnappliedChanges();


    /**
     * Return flag showing that there is an error in this card.
     *
     * @return {@code true} if there is an error in this card.
     */

    public boolean hasError();


    /**
     * Add listener to be notified when there is a status change.
     *
     * @param listener
     *            The status change listener to add.
     */

    public void addStatusListener(ValueListener listener);


    /**
     * Remove listener.
     *
     * @param listener
     *            The status change listener to remove.
     */

    public void removeStatusListener(ValueListener listener);
}
