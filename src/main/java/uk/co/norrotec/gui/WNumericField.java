/*
 * Shows a typed numeric value in a WTextField and translates between the value and its text in a
 * chosen radix, with an offset and scale applied only in decimal. NumericVerifier parses the text
 * as the current value's type and returns it reformatted, and the value listener then re-parses
 * the committed text into value. The setters for value, radix, offset, scale and type each call
 * displayValue to reformat the field. The numeric type comes from the current value, so setType
 * converts the value itself.
 */
package uk.co.norrotec.gui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/** Wrapper for a field for displaying/entering numeric values. */
public class WNumericField extends WAbstractComponent<Numeric.Value> {
  private final WTextField field;
  /**
   * Its type also decides how text is parsed, so it is never null after construction.
   */
  private Numeric.Value value;  // number
  private final StatusBar statusBar;
  private final String label;  // the field label (may be null)
  /**
   * 10 means signed decimal and 0 unsigned decimal, both with offset and scale; any other radix
   * formats the raw value in that base.
   */
  private int radix;
  private double offset;
  private double scale;
  private final NumericVerifier verifier;

  /** Create a new numeric field.
   * @param label The field label (may be null)
   */
  public WNumericField(String label) {
    this(null, label);
  }

  /** Create a new numeric field.
   * @param statusBar The status bar, which may be null
   * @param label The field label (may be null)
   */
  public WNumericField(StatusBar statusBar, String label) {
    Event.checkIsEventDispatchThread();

    this.statusBar = statusBar;
    this.label = label;
    // Starts as zero of type int16 until setValue or setType replaces it.
    value = Numeric.Type.int16.createValue(0L);
    radix = 10;
    offset = 0.0;
    scale = 1.0;

    // The inner field gets no label, because this wrapper places the label itself and the verifier
    // adds it to error messages.
    field = new WTextField(statusBar, null /* label */);
    // The field must show the default value before the component is laid out by initialize.
    displayValue();
    initialize(field.getComponent(), label);
    verifier = new NumericVerifier();
    field.setVerifier(verifier);

    field.addValueListener(new ValueListener() {
      public void valueChanged(ValueEvent event) {
        try {
          // Parsing the field text with the current type, offset and scale turns the displayed
          // number back into the stored value.
          if (radix == 10) {
            value = value.getType().fromString(field.getValue(), 
              offset, scale, true);
          } else if (radix == 0) {
            value = value.getType().fromString(field.getValue(), 
              offset, scale, false);
          } else {
            value = value.getType().fromString(field.getValue(), radix);
          }
        } catch (ValueException unused) {
          assert radix == -1;
        }

        // Forwards the inner field's changing flag, so listeners see both pending and committed
        // edits.
        fireValueChanged(event.isChanging());
      }
    });
  }

  /** Return the value of the number.
   * @return The value
   */
  public Numeric.Value getValue() {
    return value;
  }

  /** Set the value of the number.
   * @param value The new value
   */
  public void setValue(Numeric.Value value) {
    Event.checkIsEventDispatchThread();

    this.value = value;
    displayValue();
  }

  private void displayValue() {
    if (radix == 10) {
      field.setValue(value.toString(offset, scale, true));
    } else if (radix == 0) {
      field.setValue(value.toString(offset, scale, false));
    } else {
      field.setValue(value.toString(radix));
    }
  }

  /** Set the numeric base.
   * @param radix The new numeric base (2, 8, 10, 16 or 0 for unsigned)
   */
  public void setRadix(int radix) {
    Event.checkIsEventDispatchThread();

    this.radix = radix;
    displayValue();
  }

  /** Set the offset.
   * @param offset The offset (ignored unless the radix is 10 or 0)
   */
  public void setOffset(double offset) {
    Event.checkIsEventDispatchThread();

    this.offset = offset;
    displayValue();
  }

  /** Set the scale.
   * @param scale The scale (ignored unless the radix is 10 or 0)
   */
  public void setScale(double scale) {
    Event.checkIsEventDispatchThread();

    this.scale = scale;
    displayValue();
  }

  /** Get the numeric type of the value in the field.
   * @return The type
   */
  public Numeric.Type getType() {
    return value.getType();
  }

  /** Set the type of the field; if the current value doesn't fit the
   * new type, set the value to 0.
   * @param newType The new type
   */
  public void setType(Numeric.Type newType) {
    Event.checkIsEventDispatchThread();

    if (newType == value.getType())
      return;

    try {
      // Converts the current value to the new type; a value that does not fit makes createValue
      // throw, and zero of the new type is used instead.
      value = newType.createValue(value);
    } catch (IllegalArgumentException unused) {
      value = newType.createValue(0L);
    }

    displayValue();
  }

  /** Get the radix (numeric base) of the number.
   * @return The radix (2, 8, 10, 16 or 0)
   */
  public int getRadix() {
    return radix;
  }

  /** Return whether the value might be changing.
   * @return true if the value may be changing; false if not
   */
  public boolean isChanging() {
    return field.isChanging();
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

  private class NumericVerifier implements Verifier {
    private void reportError(String message) {
      if (label != null)
        message = label + ": " + message;

      if (statusBar != null)
        statusBar.showError(message);
    }

    /** Verify, validate, and reformat the text. Leaves a status message
     * in the status bar.
     * @param text The text to be verified
     * @param partial true if the text is a partial entry; false if the
     *                result is required to be a valid value
     * @return The reformatted text, or null if the text is invalid
     */
    public String verify(String text, boolean partial) {
      Numeric.Value number;

      if (partial) {
        if (statusBar != null)
          statusBar.clear();

        // Partial text is accepted as typed; parsing waits for commit.
        return text;
      } else if (text.equals("")) {
        reportError("Value missing");
        return null;
      }

      try {
        if (radix == 10 || radix == 0) {
          // The boolean selects signed parsing for radix 10 and unsigned for radix 0, matching
          // displayValue.
          number = value.getType().fromString(text, offset, scale, radix == 10);

          if (statusBar != null)
            statusBar.clear();

          // Returns the parsed number formatted back through the same offset and scale, so the
          // field shows canonical text.
          return number.toString(offset, scale, radix == 10);
        } else {
          number = value.getType().fromString(text, radix);

          if (statusBar != null)
            statusBar.clear();

          return number.toString(radix);
        }
      } catch (ValueException exception) {
        // The exception's message becomes the status-bar error, prefixed by the label when there
        // is one.
        reportError(exception.getMessage());
        return null;
      }
    }
  }
}
