package uk.co.norrotec.gui;

/**
 * Interface for showing a dialog or hiding it.
 */
public interface Showable
{
	/**
	 * Show the dialog.
	 */
	public void showDialog();

	/**
	 * Hide the dialog.
	 */
	public void hideDialog();
}
