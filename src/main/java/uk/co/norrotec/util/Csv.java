/*
 * Joins fields into one comma-separated line and splits such a line back into fields. buildLine
 * always quotes every field. splitLine walks the trimmed string one character at a time through a
 * state machine, gathering the current field in a buffer and adding it to a list when a comma or
 * the end of the line closes it.
 */
package uk.co.norrotec.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Static methods for handling Comma Separated Value records in strings.
 */
public class Csv
{
	private Csv()
	{
	}

	/**
	 * Build a CSV record from a set of fields.
	 * 
	 * @param fields
	 * @return A string containing the fields quoted and separated by commas.
	 */
	public static String buildLine(String[] fields)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
		{
			if (i != 0)
				sb.append(',');
			String field = fields[i];
			sb.append('"');
			for (int j = 0; j < field.length(); j++)
			{
				char c = field.charAt(j);
				// A quote inside a field is written twice, so the fields {a"b, c} produce
				// "a""b","c".
				if (c == '"')
					sb.append(c);
				sb.append(c);
			}
			sb.append('"');
		}
		return sb.toString();
	}

	/**
	 * START comes before a field, or after whitespace that precedes it. UNQUOTED is inside a plain
	 * field. QUOTE_ODD is inside quotes. QUOTE_EVEN comes just after a quote, which either closes
	 * the field or is the first of a doubled pair. QUOTE_END follows a closed quoted field and
	 * whitespace. ESCAPED follows a backslash, and the next character is taken literally.
	 */
	private static enum State
	{
		START, UNQUOTED, QUOTE_ODD, QUOTE_EVEN, QUOTE_END, ESCAPED
	}

	/**
	 * Parse a string CSV record into its component fields.
	 * 
	 * Leading and trailing whitespace is removed from unquoted fields. Any
	 * whitespace outside a double quote at the start or end of a quoted field
	 * (allowing for doubled double quotes) is removed. Whitespace inside double
	 * quotes is left untouched. To include quotes inside a quoted field, use
	 * two sequential double quotes. Another line (i.e. #13 #10) can be embedded
	 * inside double quotes. A backslash can be used to protect a delimiter or
	 * double quote in an unquoted field.
	 * 
	 * Empty fields are returned as zero-length strings; a null is never
	 * returned. A zero-array length is returned for an all-whitespace record.
	 * 
	 * @param s
	 *            The string to be parsed
	 * @return A new array of strings containing the fields parsed from the
	 *         input string
	 * @throws ValueException
	 *             If a syntax error is encountered
	 */
	public static String[] splitLine(String s) throws ValueException
	{
		s = s.trim();
		if (s.equals(""))
			return new String[0];
		List<String> l = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		State state = State.START;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (state)
			{
			case START:
				if (Character.isWhitespace(c))
					continue;
				if (c == '"')
				{
					state = State.QUOTE_ODD;
					continue;
				}
				if (c == ',')
				{
					// A comma seen before any field text adds an empty field, so ",a" gives {"",
					// "a"}.
					l.add("");
					continue;
				}
				if (c == '\\')
				{
					state = State.ESCAPED;
					continue;
				}
				sb.append(c);
				state = State.UNQUOTED;
				continue;
			case UNQUOTED:
				// A quote may only open a field. Error positions count from 1 within the trimmed
				// input.
				if (c == '"')
					throw new ValueException("char " + (i + 1)
							+ ": Unescaped quote");
				if (c == ',')
				{
					// Whitespace inside an unquoted field is kept until the comma and then trimmed
					// away, so "a ,b" gives "a".
					String f = sb.toString().trim();
					if (f.equals(""))
						f = "";
					l.add(f);
					sb.setLength(0);
					state = State.START;
					continue;
				}
				if (c == '\\')
				{
					state = State.ESCAPED;
					continue;
				}
				sb.append(c);
				continue;
			case QUOTE_ODD:
				if (c == '"')
				{
					state = State.QUOTE_EVEN;
					continue;
				}
				sb.append(c);
				continue;
			case QUOTE_EVEN:
				// Whitespace after a closing quote completes the field at once, and only more
				// whitespace or a comma may follow it. For "x""y" the doubled quote appends one
				// quote and goes back into the quotes, giving x"y.
				if (Character.isWhitespace(c))
				{
					String f = sb.toString();
					if (f.equals(""))
						f = "";
					l.add(f);
					sb.setLength(0);
					state = State.QUOTE_END;
					continue;
				}
				if (c == '"')
				{
					sb.append('"');
					state = State.QUOTE_ODD;
					continue;
				}
				if (c == ',')
				{
					String f = sb.toString();
					if (f.equals(""))
						f = "";
					l.add(f);
					sb.setLength(0);
					state = State.START;
					continue;
				}
				throw new ValueException("char " + (i + 1)
						+ ": Invalid character '" + c + "'");
			case QUOTE_END:
				if (Character.isWhitespace(c))
					continue;
				if (c == ',')
				{
					state = State.START;
					continue;
				}
				throw new ValueException("char " + (i + 1)
						+ ": Invalid character '" + c + "'");
			case ESCAPED:
				// The escaped character joins an unquoted field even at the start, so "a\,b" is
				// the single field "a,b".
				sb.append(c);
				state = State.UNQUOTED;
				continue;
			}
		}
		switch (state)
		{
		case START:
			// Ending in START means the line ended with a comma, so "a," gives two fields, the
			// last one empty.
			l.add("");
			break;
		case UNQUOTED:
			String f = sb.toString();
			if (f.equals(""))
				f = "";
			l.add(f);
			break;
		case QUOTE_ODD:
			throw new ValueException("Missing closing quote");
		case QUOTE_EVEN:
			f = sb.toString();
			if (f.equals(""))
				f = "";
			l.add(f);
			break;
		case QUOTE_END:
			// the input is trimmed, so it can't end in this state
			throw new AssertionError("Unreachable");
		case ESCAPED:
			throw new ValueException("Illegal backslash at end of line");
		}
		return l.toArray(new String[0]);
	}
}
