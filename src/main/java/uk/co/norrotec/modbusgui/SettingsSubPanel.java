/*
 * Sets the contract for one settings page in the configuration tree: the page shows fields, copies
 * them to and from a model object, checks them and reports edits to listeners.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JPanel;

import uk.co.norrotec.event.ValueListener;

public interface SettingsSubPanel {

	JPanel getPanel ();

	/**
	 * object is the model the page edits; implementations cast it to their own settings type.
	 */
	void putValuesToModel (Object object);

	void getValuesFromModel (Object object);

	boolean checkValues ();

	/**
	 * True if any field differs from the given model.
	 */
	boolean valuesChanged (Object object);

	/**
	 * Get the name, as displayed to the user
	 * 
	 * @return subpanel name
	 */
	String getName ();

	/**
	 * Get the tag
	 * 
	 * @return tag
	 */
	String getTag ();

	/**
	 * Add a listener for changes to any of the panels fields
	 * 
	 * @param listener
	 */
	void addValueListener (ValueListener listener);

	/**
	 * Remove a listener for changes to any of the panels fields
	 * 
	 * @param listener
	 */
	void removeValueListener (ValueListener listener);

	/**
	 * Enable or disable the subpanel. Individual fields in the subpanel may be
	 * further disabled if appropriate, e.g., when the backEnd is running (which
	 * cannot be edited).
	 * 
	 * @param enable
	 * @param backendState
	 */
	void setEnabled (boolean enable, BackendState backendState);
}
