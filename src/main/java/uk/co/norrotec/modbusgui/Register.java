/*
 * Models one numbered register: its address, name, unit, display radix, offset, scale and writable
 * flag, plus a typed numeric value. Setters fire this register's listeners only when a field
 * really changes, and value changes are forwarded from the inner Numeric.Variable. Equality,
 * ordering and hash depend on the address alone. The CSV and XML loaders both start from address
 * -1 and fill fields by name. They then require an address, force radix 10 for float and int1
 * types, and parse the saved value last so it uses the final type and radix.
 */
package uk.co.norrotec.modbusgui;

import java.io.BufferedWriter;
import java.io.IOException;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Csv;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.DoubleLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Register implements Xml.Savable, Comparable<Register>,
Variable<Numeric.Value> {

	private int address;
	private String name;
	private String unit;
	private int radix;
	/**
	 * Offset and scale are passed to value formatting and parsing only when the radix is 10 or 0.
	 */
	private double offset;

	private double scale;
	private boolean writable;

	private Numeric.Variable value;
	private ValueEventSource listeners;

	public Register(int address) {
		this.address = address;
		listeners = new ValueEventSource();
		name = "";
		radix = 10;
		offset = 0;
		scale = 1;
		unit = "";
		writable = false;

		// Must exist before setType, which reads the current type from it.
		value = new Numeric.Variable();
		setType(Type.int16);

		// The inner variable's own event is passed on unchanged, not replaced by this register.
		value.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				listeners.fireValueChanged(e);
			}
		});
	}

	public Numeric.Type getType() {
		return value.getValue().getType();
	}

	/**
	 * Float and int1 types switch the radix to 10. The current value is converted to the new type,
	 * and zero is used instead if the conversion throws IllegalArgumentException.
	 */
	public void setType(Numeric.Type type) {
		if (type == getType())
			return;

		if (type.isFloat() || type == Type.int1)
			setRadix(10);

		try {
			// try to preserve value
			value.setValue(type.createValue(value.getValue()));
		} catch (IllegalArgumentException e) {
			value.setValue(type.createValue(0L));
		}

		listeners.fireValueChanged(this);
	}

	/**
	 * "discrete" is accepted as a name for int1; any other name must match a Numeric.Type constant
	 * exactly, or ValueException is raised.
	 */
	private void setType(String typeName) throws ValueException {
		if (typeName.equals("discrete"))
			setType(Type.int1);
		else
			try {
				setType(Numeric.Type.valueOf(typeName));
			} catch (IllegalArgumentException e) {
				throw new ValueException("Unrecognized type: '" + typeName
					+ '\'');
			}
	}

	public int getRadix() {
		return radix;
	}

	public double getOffset() {
		return offset;
	}

	public double getScale() {
		return scale;
	}

	public void setOffset(double offset) {
		if (offset != this.offset) {
			this.offset = offset;
			listeners.fireValueChanged(this);
		}
	}

	public void setScale(double scale) {
		if (scale != this.scale) {
			this.scale = scale;
			listeners.fireValueChanged(this);
		}
	}

	synchronized public void setRadix(int radix) {
		if (radix != this.radix) {
			this.radix = radix;
			listeners.fireValueChanged(this);
		}
	}

	synchronized public void setName(String name) {
		if (!name.equals(this.name)) {
			this.name = name;
			listeners.fireValueChanged(this);
		}
	}

	synchronized public void setUnit(String unit) {
		if (!unit.equals(this.unit)) {
			this.unit = unit;
			listeners.fireValueChanged(this);
		}
	}

	/**
	 * Replaces all fields together and fires at most one event for them. The value goes through
	 * the inner variable, which fires its own forwarded event as it sees fit.
	 */
	synchronized public void setValues(String name, Numeric.Value value,
		String unit, int radix, double offset, double scale, boolean writable) {
		boolean changed = false;

		if (!name.equals(this.name)) {
			this.name = name;
			changed = true;
		}

		if (!unit.equals(this.unit)) {
			this.unit = unit;
			changed = true;
		}

		if (radix != this.radix) {
			this.radix = radix;
			changed = true;
		}

		if (offset != this.offset) {
			this.offset = offset;
			changed = true;
		}

		if (scale != this.scale) {
			this.scale = scale;
			changed = true;
		}

		if (writable != this.writable) {
			this.writable = writable;
			changed = true;
		}

		this.value.setValue(value);

		if (changed)
			listeners.fireValueChanged(this);
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	synchronized public void setWritable(boolean writable) {
		if (writable != this.writable) {
			this.writable = writable;
			listeners.fireValueChanged(this);
		}
	}

	public Numeric.Value getValue() {
		return value.getValue();
	}

	/**
	 * Radix 10 and 0 (10U) are formatted with offset and scale, with the flag true only for 10;
	 * radixes 2, 8, 16 and -1 use the raw value in that radix.
	 */
	public String getValueString() {
		return ((radix == 10) || (radix == 0)) ? value.getValue().toString(
			offset, scale, radix == 10) : value.getValue().toString(radix);
	}

	public int getAddress() {
		return address;
	}

	public boolean getWritable() {
		return writable;
	}

	synchronized public void setValue(Value value) {
		this.value.setValue(value);
	}

	synchronized public void setValue(double value) {
		this.value.setValue(value);
	}

	synchronized public void setValue(long value) {
		this.value.setValue(value);
	}

	/**
	 * Parses with the same radix rule as getValueString, so text shown can be read back.
	 */
	synchronized public void fromString(String value) throws ValueException {
		if ((radix == 10) || (radix == 0))
			this.value.setValue(getType().fromString(value, offset, scale,
				radix == 10));
		else
			this.value.setValue(getType().fromString(value, radix));
	}

	/**
	 * Orders by address only, which agrees with equals and hashCode.
	 */
	public int compareTo(Register r) {
		if (address < r.address)
			return -1;
		if (address > r.address)
			return 1;
		return 0;
	}

	public boolean equals(Object o) {
		if (o instanceof Register)
			return ((Register) o).address == address;
		return false;
	}

	public int hashCode() {
		return address;
	}

	public String toString() {
		return Integer.toString(address);
	}

	public static void csvSaveHeader(BufferedWriter writer) throws IOException {
		writer.write(Csv.buildLine(new String[] {
			"Address", "Name", "Type", "Value", "Unit", "Radix", "Offset",
			"Scale", "Write"
		}));
		writer.newLine();
	}

	/**
	 * The value is always written as raw base 10, without offset or scale and whatever the radix,
	 * matching the base-10 parse in csvLoad.
	 */
	public void csvSave(BufferedWriter writer) throws IOException {
		writer.write(Csv.buildLine(new String[] {
			Integer.toString(address), name, getType().toString(),
			value.getValue().toString(10), unit,
			RadixSelector.convertRadix(radix), Double.toString(offset),
			Double.toString(scale), Boolean.toString(writable)
		}));
		writer.newLine();
	}

	/**
	 * A row counts as a header if any field is "address", ignoring case.
	 */
	public static boolean csvCheckHeader(String[] fields) {
		for (int i = 0; i < fields.length; ++i)
			if (fields[i].equalsIgnoreCase("address"))
				return true;

		return false;
	}

	/**
	 * Columns are matched by header name, ignoring case. Unknown columns and empty cells are
	 * skipped, and values beyond the last header are ignored.
	 */
	public static Register csvLoad(String[] names, String[] values)
		throws ValueException {
		// Address -1 marks "not yet seen"; it is checked once the loop ends.
		Register register = new Register(-1);
		String valueText = null;

		for (int i = 0; i < names.length && i < values.length; ++i) {
			String name = names[i];
			String value = values[i];

			if (!value.equals("")) {
				try {
					// Errors from setType or convertRadix are re-thrown with the column name in
					// front.
					if (name.equalsIgnoreCase("name"))
						register.name = value;
					else if (name.equalsIgnoreCase("unit"))
						register.unit = value.intern();
					else if (name.equalsIgnoreCase("address"))
						register.address = Integer.parseInt(value);
					else if (name.equalsIgnoreCase("type"))
						register.setType(value);
					else if (name.equalsIgnoreCase("radix"))
						register.setRadix(RadixSelector.convertRadix(value));
					else if (name.equalsIgnoreCase("offset"))
						register.offset = Double.parseDouble(value);
					else if (name.equalsIgnoreCase("scale"))
						register.scale = Double.parseDouble(value);
					else if (name.equalsIgnoreCase("value"))
						valueText = value;
					else if (name.equalsIgnoreCase("write"))
						register.writable = Boolean.parseBoolean(value);
				} catch (NumberFormatException e) {
					// Raised when the address, offset or scale text is not a number.
					throw new ValueException(name + ": Number required");
				} catch (ValueException e) {
					throw new ValueException(e.getHelpId(), name + ": "
						+ e.getMessage());
				}
			}
		}

		if (register.address < 0)
			throw new ValueException("Address missing");

		// Runs after the loop because columns may come in any order: type float32 followed by
		// radix 16 sets radix 16, which is forced back to 10 here.
		Type type = register.getType();
		if (type.isFloat() || type == Type.int1)
			register.setRadix(10);

		// The value is parsed only after all columns are read, so it uses the final type.
		if (valueText != null)
			try {
				register.value.setValue(register.getType().fromString(
					valueText, 10));
			} catch (ValueException e) {
				throw new ValueException(e.getHelpId(), "Value '" + valueText
					+ "': " + e.getMessage());
			}

		return register;
	}

	/**
	 * Unlike CSV, the XML value is written in the register's own radix; the loader parses it with
	 * that radix.
	 */
	public void save(Saver saver) throws IOException {
		saver.saveValue("address", address);
		saver.saveValue("name", name);
		saver.saveValue("unit", unit);
		saver.saveValue("type", getType().toString());
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		saver.saveValue("offset", offset);
		saver.saveValue("scale", scale);
		saver.saveValue("value", value.getValue().toString(radix));
		saver.saveValue("writable", writable);
	}

	public static Loader getXmlLoader(Receiver<Register> receiver) {
		return new XmlLoader(receiver);
	}

	/**
	 * One loader per register element. Child elements set fields directly on a fresh register, and
	 * end() checks the result before passing it on.
	 */
	private static class XmlLoader extends AbstractLoader {
		private Register register;
		private Receiver<Register> receiver;
		private String value;

		XmlLoader(Receiver<Register> receiver) {
			this.receiver = receiver;
			register = new Register(-1);
			value = null;
		}

		public Loader startChild(String name) {
			if (name.equals("name"))
				return new StringLoader(new Receiver<String>() {
					public void receive(String s) {
						register.name = s;
					}
				});
			if (name.equals("unit"))
				return new StringLoader(new Receiver<String>() {
					public void receive(String s) {
						register.unit = s.intern();
					}
				});
			if (name.equals("address"))
				return new IntegerLoader(new Receiver<Integer>() {
					public void receive(Integer i) {
						register.address = i.intValue();
					}
				});
			if (name.equals("type"))
				return new StringLoader(new Receiver<String>() {
					public void receive(String s) throws ValueException {
						try {
							register.setType(s);
						} catch (IllegalArgumentException e) {
							throw new ValueException(e.getMessage());
						}
					}
				});
			if (name.equals("radix"))
				return new StringLoader(new Receiver<String>() {
					public void receive(String s) throws ValueException {
						register.setRadix(RadixSelector.convertRadix(s));
					}
				});
			if (name.equals("offset"))
				return new DoubleLoader(new Receiver<Double>() {
					public void receive(Double d) throws ValueException {
						register.offset = d.doubleValue();
					}
				});
			if (name.equals("scale"))
				return new DoubleLoader(new Receiver<Double>() {
					public void receive(Double d) throws ValueException {
						register.scale = d.doubleValue();
					}
				});
			// The value text is held until end(), because type and radix elements may come after
			// it.
			if (name.equals("value"))
				return new StringLoader(new Receiver<String>() {
					public void receive(String s) throws ValueException {
						value = s;
					}
				});
			if (name.equals("writable"))
				return new BooleanLoader(new Receiver<Boolean>() {
					public void receive(Boolean b) {
						register.writable = b.booleanValue();
					}
				});
			return null;
		}

		/**
		 * The register element may hold only child elements, not text of its own.
		 */
		public void end(String contents) throws ValueException {
			if (!contents.equals(""))
				throw new ValueException("Value not allowed");

			if (register.address < 0)
				throw new ValueException("Address missing");

			// Applies the same radix rule as csvLoad, for the same reason: element order is not
			// fixed.
			Type type = register.getType();
			if (type.isFloat() || type == Type.int1)
				register.setRadix(10);

			if (value != null)
				try {
					// The value is parsed with the final radix, which matches how save wrote it.
					register.value.setValue(register.getType().fromString(
						value, register.radix));
				} catch (ValueException e) {
					throw new ValueException(e.getHelpId(), "Value '" + value
						+ "': " + e.getMessage());
				}

			// The register is handed on only after every check has passed.
			receiver.receive(register);
		}
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
