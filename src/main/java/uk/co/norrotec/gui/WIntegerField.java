/*
 * Shows an int inside a WTextField and converts between its text and the value in a chosen radix,
 * restricted to the range given at construction. Text goes through IntegerVerifier, which checks
 * it and returns canonical text, and the field's value listener then parses that text back into
 * the stored int. setValue and setRadix work in the other direction, formatting the int into the
 * field. Most other methods forward directly to the wrapped field.
 */
package uk.co.norrotec.gui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/** Wrapper for a field for displaying/entering integers. */
public class WIntegerField implements WComponent<Integer> {
  private final WTextField field;
  /**
   * Last committed value, always within minValue..maxValue because setValue and the verifier both
   * enforce that range.
   */
  private int value;
  /**
   * 2, 8, 10 or 16, or 0, which formats and parses like decimal; any other value makes toString
   * throw.
   */
  private int radix;

  private final StatusBar statusBar;
  private final String label;  // the field label (may be null)
  private final int minValue;
  private final int maxValue;
  private final IntegerVerifier verifier;

  /** Create a new numeric field.
   * @param statusBar The status bar, which may be null
   * @param label The field label (may be null)
   * @param min The minimum value
   * @param max The maximum value
   * @param value The initial value
   */
  public WIntegerField(StatusBar statusBar, String label, 
                       int min, int max, int value) {
    Event.checkIsEventDispatchThread();

    this.statusBar = statusBar;
    this.label = label;
    minValue = min;
    maxValue = max;
    radix = 10;

    verifier = new IntegerVerifier();
    field = new WTextField(statusBar, label);
    // The initial value goes through the same range check as any later setValue, so an
    // out-of-range initial value throws from the constructor.
    setValue(value);
    field.setVerifier(verifier);

    field.addValueListener(new ValueListener() {
      public void valueChanged(ValueEvent event) {
        // Parses the committed text with the current radix; the verifier has already limited it to
        // the int bounds, so the narrowing cast keeps the number.
        WIntegerField.this.value = 
          (int) fromString(field.getValue());
      }
    });
  }

  /** Create a new integer field accepting any integer value.
   * @param statusBar The status bar, which may be null
   * @param label The field label (may be null)
   */
  public WIntegerField(StatusBar statusBar, String label) {
    this(statusBar, label, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
  }

  /** Return the value of the integer.
   * @return The value
   */
  public Integer getValue() {
    return value;
  }

  /** Set the value of the integer.
   * @param value The new value
   */
  public void setValue(Integer value) {
    Event.checkIsEventDispatchThread();

    // The range is a precondition for callers, unlike typed text, which is rejected through the
    // status bar instead.
    if (value < minValue || value > maxValue)
      throw new IllegalArgumentException("Value out of range: " + value);

    this.value = value;
    field.setValue(toString(this.value));
  }

  /** Return whether the value might be changing.
   * @return true if the value may be changing; false if not
   */
  public boolean isChanging() {
    return field.isChanging();
  }

  /** Return whether the value has changed.
   * @param value the value to check
   * @return true if the value is changing or isn't the given value; false
   *         if it's the given value
   */
  public boolean valueChanged(Integer value) {
    return field.isChanging() || !value.equals(this.value);
  }

  /** Verify that the value is valid.
   * @return true if OK; false if invalid
   */
  public boolean checkValue() {
    return field.checkValue();
  }

  /** Set the alignment of the field text (LEFT, CENTER or RIGHT).
   * @param alignment The new alignment
   */
  public void setAlignment(int alignment) {
    field.setAlignment(alignment);
  }

  /** Set whether the field is editable.
   * @param editable true to make the field editable; false to make it uneditable
   */
  public void setEditable(boolean editable) {
    field.setEditable(editable);
  }

  /** Set the numeric base.
   * @param radix The new numeric base (2, 8, 10, 16 or 0 for unsigned)
   */
  public void setRadix(int radix) {
    this.radix = radix;
    // Reformats the current value in the new base without changing it.
    field.setValue(toString(value));
  }

  /** Convert the value to a string.
   * @param value The value
   * @return The string representation
   */
  private String toString(long value) {
    String text;

    switch (radix) {
      default: throw new IllegalArgumentException("Invalid radix " + radix);

      case 0:
      // Radix 0 formats the same as 10, so a negative value still shows with a minus sign.
      case 10: text = Long.toString(value); break;
      case 8: text = Long.toString(value, 8); break;
      // A negative number shows with a minus sign, so -1 shows as -1 rather than in two's
      // complement.
      case 16: text = Long.toString(value, 16); break;

      case 2:
        text = Long.toBinaryString(Math.abs(value));

        // Pads with leading zeros to the bit width of maxValue; with maxValue 255 the value 5
        // grows from "101" until 1L<<8 = 256 exceeds 255, giving "00000101".
        while ((1L << text.length()) <= maxValue)
          text = "0" + text;

        if (value < 0)
          text = "-" + text;

        break;
    }

    return text;
  }

  /** Interpret the string as an integer value.
   * @param text The integer string
   * @return The integer value
   * @throws NumberFormatException If the string is invalid
   */
  private long fromString(String text) throws NumberFormatException {
    // Long.parseLong accepts a leading sign in every radix, and radix 0 parses as decimal.
    return Long.parseLong(text.trim(), radix == 0 ? 10 : radix);
  }

  /** Verifier for integer fields. */
  private class IntegerVerifier implements Verifier {

    /** Make a message explaining the allowed range for the field.
     * @return The message
     */
    private String rangeMessage() {
      String base = "a";

      switch (radix) {
        case 10: base = "a decimal"; break;
        case 0: base = "an unsigned decimal"; break;
        case 16: base = "a hexadecimal"; break;
        case 8: base = "an octal"; break;
        case 2: base = "a binary"; break;
      }

      // Both bounds are formatted in the current radix, so in hex a range of 0 to 255 reads "0 to
      // ff".
      return "Must be " + base + " integer in the range " +
        WIntegerField.this.toString(minValue) + " to " + WIntegerField.this.toString(maxValue);
    }

    private void reportError(String message) {
      if (label != null)
        message = label + ": " + message;

      if (statusBar != null)
        statusBar.showError(message);
    }

    /** Verify, validate, and convert the text to a number.
     * @param text The text to be verified
     * @param partial true if the text is a partial entry; false if the
     *                result is required to be a valid value
     * @return The value as canonical text, or null if the text is invalid
     */
    public String verify(String text, boolean partial) {
      long number;

      // A partial entry is only passed through and the status bar cleared, so typing half a number
      // shows no error.
      if (partial) {
        if (statusBar != null)
          statusBar.clear();

        return text;
      } else if (text.equals("")) {
        reportError("Value missing");
        return null;
      }

      try {
        number = fromString(text);

        // Parsing as a long first lets a value beyond the int limits reach this range check
        // instead of failing to parse.
        if (number < minValue || number > maxValue) {
          reportError(rangeMessage());
          return null;
        }

        if (statusBar != null)
          statusBar.clear();

        // Returns canonical text, so a hex entry of "FF" is committed and shown as "ff".
        return WIntegerField.this.toString(number);
      } catch (NumberFormatException unused) {
        // Malformed text produces the same range message as an out-of-range number.
        reportError(rangeMessage());
        return null;
      }
    }
  }

  /**
   * This and the remaining methods forward directly to the wrapped text field.
   */
  public void setBackground(Color color) {
    field.setBackground(color);
  }

  public void requestFocusInWindow() {
    field.requestFocusInWindow();
  }

  public void setToolTipText(String text) {
    field.setToolTipText(text);
  }

  public void setToolTipText(String[] text) {
    field.setToolTipText(text);
  }

  public void setMnemonic(int mnemonic) {
    field.setMnemonic(mnemonic);
  }

  public void setMnemonic(int mnemonic, int index) {
    field.setMnemonic(mnemonic, index);
  }

  public void setEnabled(boolean enabled) {
    field.setEnabled(enabled);
  }

  public void setWidth(int width) {
    field.setWidth(width);
  }

  public void setWidthChars(int width) {
    field.setWidthChars(width);
  }

  public JComponent getComponent() {
    return field.getComponent();
  }

  public JLabel getLabel() {
    return field.getLabel();
  }

  public void addValueListener(ValueListener listener) {
    field.addValueListener(listener);
  }

  public void removeValueListener(ValueListener listener) {
    field.removeValueListener(listener);
  }
}
