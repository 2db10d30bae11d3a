/*
 * Combo box for the radix used to show a register value: 0 stands for unsigned decimal ("10U"),
 * and -1 stands for characters, which is offered only when hasAscii is true. The static
 * convertRadix pair maps these integer codes to and from the text used in saved files.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.util.ValueException;

public class RadixSelector extends WComboBox<Integer> {
	public RadixSelector(boolean hasAscii) {
		super("Radix", hasAscii ? new Integer[] {
			2, 8, 10, 0, 16, -1
		} : new Integer[] {
			2, 8, 10, 0, 16
		}, hasAscii ? new String[] {
			"2", "8", "10", "10U", "16", "char"
		} : new String[] {
			"2", "8", "10", "10U", "16"
		});
		// Decimal is preselected.
		setValue(10);
		setAlignment(0);
		setToolTipText(hasAscii ? new String[] {
			"Binary", "Octal", "Decimal", "Unsigned decimal", "Hexadecimal",
			"Characters"
		} : new String[] {
			"Binary", "Octal", "Decimal", "Unsigned decimal", "Hexadecimal"
		});
		setWidthChars(hasAscii ? 6 : 5);
		// This call sets the box's overall tooltip, separate from the per-item tooltips set above.
		setToolTipText("Radix to use to display value");
		setMnemonic('X');
	}

	public static String convertRadix(int i) {
		return i == 0 ? "10U" : i == -1 ? "char" : Integer.toString(i);
	}

	/**
	 * "16" gives 16, "10U" gives 0 and "char" gives -1; other non-numeric text such as "hex"
	 * raises ValueException. Integers not in the list, such as "7", are still accepted here.
	 */
	public static int convertRadix(String s) throws ValueException {
		try {
			return s.equals("10U") ? 0 : s.equals("char") ? -1
				: Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ValueException("Unrecognized radix: " + s);
		}
	}

	public int getRadix() {
		return getValue();
	}

	public void setRadix(int i) {
		setValue(i);
	}

	public void setRadix(String s) throws ValueException {
		setValue(convertRadix(s));
	}
}
