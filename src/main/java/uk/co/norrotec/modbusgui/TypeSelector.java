/*
 * Combo box for choosing a value type, offering either all seven types or only the five integer
 * types. The types, labels and tooltips are parallel arrays: index i in each describes the same
 * entry, so a change to one array needs the matching change in the others. The box starts on Int
 * 16.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.util.Numeric;

public class TypeSelector extends WComboBox<Numeric.Type> {

	private static final Numeric.Type[] allTypes = { Numeric.Type.int1,
			Numeric.Type.int8, Numeric.Type.int16, Numeric.Type.int32,
			Numeric.Type.int64, Numeric.Type.float32, Numeric.Type.float64 };
	private static final String[] allItems = { "Discrete", "Int 8", "Int 16",
			"Int 32", "Int 64", "Float 32", "Float 64" };
	private String[] allTooltips = { "Coil/Discrete-Input", "Integer 8-bit",
			"Integer 16-bit", "Integer 32-bit", "Integer 64-bit",
			"Floating-point 32-bit", "Floating-point 64-bit" };

	/**
	 * Same as allTypes without the two floating-point types, so the same index rule holds.
	 */
	private static final Numeric.Type[] intTypes = { Numeric.Type.int1,
			Numeric.Type.int8, Numeric.Type.int16, Numeric.Type.int32,
			Numeric.Type.int64 };
	private static final String[] intItems = { "Discrete", "Int 8", "Int 16",
			"Int 32", "Int 64" };
	private String[] intTooltips = { "Coil/Discrete-Input", "Integer 8-bit",
			"Integer 16-bit", "Integer 32-bit", "Integer 64-bit" };

	public TypeSelector (boolean intOnly) {
		super ("Type", intOnly ? intTypes : allTypes, intOnly ? intItems
				: allItems);
		setValue (Numeric.Type.int16);
		setToolTipText ("Type and size of value");
		setMnemonic (KeyEvent.VK_T);
		// Passes the per-entry tooltips that match whichever type list was given to the
		// constructor.
		setToolTipText (intOnly ? intTooltips : allTooltips);
	}

	public TypeSelector () {
		this (false);
	}
}
