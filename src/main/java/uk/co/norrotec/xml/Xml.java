package uk.co.norrotec.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Support for serialising/deserialising data objects as XML.
 *
 */
public class Xml
{
    /**
     * Private constructor to prevent instantiation.
     */
    private Xml ()
    {
    }


    /**
     * A callback interface to allow the caller to process values retrieved
     * from XML documents.
     *
     * @param <T> the Java type of the value.
     */
    public interface Receiver <T>
    {
        /**
         * Report the next value to the caller.
         *
         * @param value the retrieved value.
         *
         * @throws ValueException if the value does not meet the
         *   caller's requirements.
         */
        public void receive (T value)
            throws ValueException;
    }


    /**
     * Deserialisation support for the body of an XML element.
     * See {@link Xml#load load}.
     */
    public interface Loader
    {
        /**
         * Start processing a child element. If the loader wishes to skip
         * processing of the child element and its descendants, it
         * must return null. Otherwise, the loader must return another
         * loader to process content within the child element.
         *
         * @param childName the name of the child element as read
         *   from the document.
         *
         * @return a Loader for processing the element body or null
         *   to skip the element and its descendants.
         *
         * @throws ValueException if there is a problem with processing
         *   the XML element, e.g. it is in the wrong namespace or has
         *   an invalid name.
         */
        public Loader startChild (String childName)
            throws ValueException;


        /**
         * Report an attribute of the XML element being processed
         * by this loader. This method should be called before
         * {@link #end end}.
         *
         * @param name the name of the attribute.
         * @param value the value of the attribute.
         *
         * @throws ValueException if there is a problem with the attribute.
         */
        public void attribute (String name, String value)
            throws ValueException;


        /**
         * Report the end of the XML element being processed by this
         * loader. This will be the last call before {@link #cleanup cleanup}.
         *
         * @throws ValueException if there is a problem with the element,
         *   e.g. it is in the wrong namespace.
         */
        public void end (String value)
            throws ValueException;


        /**
         * Perform cleanup on the loader after the XML element has
         * been fully processed.
         */
        public void cleanup ();
    }


    /**
     * A default implementation of {@link Loader Loader}.
     * Child elements are skipped, attributes are ignored and
     * any non-empty element text is rejected.
     */
    public abstract static class AbstractLoader
        implements Loader
    {
        /**
         * The default startChild returns null, which makes the handler skip every child element
         * and its descendants.
         */
        @Override
        public Loader startChild (String childName)
            throws ValueException
        {
            return (null);
        }


        @Override
        public void attribute (String name, String value)
            throws ValueException
        {
        }


        @Override
        public void end (String value)
            throws ValueException
        {
            // Blank or whitespace-only text reaches end as "", because endElement trims it first.
            if (!value.equals (""))
                throw new ValueException (value + ": Value not allowed");
        }


        @Override
        public void cleanup ()
        {
        }
    }

    
    /**
     * A loader for text data. If the loader is supplied an
     * array of values, the element text is converted into
     * one of these values (case-insensitive).
     */
    public static class StringLoader
        extends AbstractLoader
    {
        private Receiver <String> receiver;
        private String [] values;


        /**
         * Create a loader that will report the element text to
         * a receiver.
         *
         * @param receiver the receiver for the data.
         */
        public StringLoader (Receiver <String> receiver)
        {
            this (null, receiver);
        }


        /**
         * Create a loader that will report an element string value
         * to a receiver. If the value does not match one of the
         * supplied strings (case-insensitive), an exception is
         * thrown.
         *
         * @param values a list of values for the string.
         * @param receiver the receiver for the data.
         */
        public StringLoader (String [] values, Receiver <String> receiver)
        {
            this.values = values;
            this.receiver = receiver;
        }


        public void end (String value)
            throws ValueException
        {
            if (values != null)
            {
                // The element text is matched case-insensitively, but the receiver is passed the
                // canonical spelling from values, not the text as written.
                for (String str: values)
                {
                    if (str.equalsIgnoreCase (value))
                    {
                        receiver.receive (str);
                        return;
                    }
                }
                throw new ValueException (value + ": Invalid value");
            }
            receiver.receive (value);
        }        
    }


    /**
     * A loader for enum data. The element text is converted into an enum
     * value and passed to a receiver.
     */
    public static class EnumLoader <T extends Enum <T>>
        extends AbstractLoader
    {
        private Class <T> cls;
        private Receiver <T> receiver;


        /**
         * Create a loader that will report an element enum value
         * to a receiver. If the element text does not match one
         * of the enum values, an exception is thrown.
         *
         * @param cls the Java class for the enum.
         * @param receiver the receiver for the data.
         */
        public EnumLoader (Class <T> cls, Receiver <T> receiver)
        {
            this.cls = cls;
            this.receiver = receiver;
        }


        public void end (String value)
            throws ValueException
        {        
            try
            {
                // Enum.valueOf is case-sensitive and matches the constant name. The enum saver
                // writes toString(), so an enum that overrides toString may not load back.
                T en = Enum.valueOf (cls, value);
                receiver.receive (en);
            }
            catch (IllegalArgumentException exc)
            {
                throw new ValueException (value + ": Invalid value");
            }
        }
    }


    /**
     * A loader for integer data. The element text is converted into an integer
     * and passed to a receiver.
     */
    public static class IntegerLoader
        extends AbstractLoader
    {
        private final Receiver<Integer> receiver;
        private final int minValue;
        private final int maxValue;
        private final int radix;

        
        /**
         * Create a loader that will convert the element text
         * into an integer in a given range and report it to a receiver.
         * The integer is specified using a given radix.
         *
         * @param minValue the minimum allowed value.
         * @param maxValue the maximum allowed value.
         * @param radix the base for the element text.
         * @param receiver the receiver for the data.
         */
        public IntegerLoader (
            int minValue, 
            int maxValue, 
            int radix,
            Receiver<Integer> receiver)
        {
            this.receiver = receiver;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.radix = radix;
        }


        /**
         * Create a loader that will convert the element text
         * into an integer in a given range and report it to a receiver.
         * The integer is specified using base 10.
         *
         * @param minValue the minimum allowed value.
         * @param maxValue the maximum allowed value.
         * @param receiver the receiver for the data.
         */
        public IntegerLoader (
            int minValue, int maxValue, Receiver<Integer> receiver)
        {
            this (minValue, maxValue, 10, receiver);
        }


        /**
         * Create a loader that will convert the element text
         * into an integer and report it to a receiver.
         * The integer is specified using base 10.
         *
         * @param receiver the receiver for the data.
         */
        public IntegerLoader (Receiver<Integer> receiver)
        {
            this (Integer.MIN_VALUE, Integer.MAX_VALUE, 10, receiver);
        }
        

        public void end (String value)
            throws ValueException
        {
            try
            {
                // The text is parsed as a long, so values just outside the int range give a range
                // error instead of a format error. For example, "2147483648" is reported as out of
                // range. A radix of 0 means base 10.
                long num = Long.parseLong (
                    value, radix == 0 ? 10 : radix);
                if (num < minValue || num > maxValue)
                {
                    throw new ValueException (
                        value + ": Value must be in the range "
                            + minValue + " to " + maxValue);
                }
                // The cast is exact, because the range check above keeps num between the int
                // bounds.
                receiver.receive ((int) num);
            }
            catch (NumberFormatException exc)
            {
                throw new ValueException (value + ": Value must be a number"
                    + " in the range " + minValue + " to " + maxValue);
            }
        }
    }


    /**
     * A loader for floating point data. The element text is converted
     * into a double and passed to a receiver.
     */
    public static class DoubleLoader
        extends AbstractLoader
    {
        private final Receiver<Double> receiver;

        
        /**
         * Create a loader that will convert the element text
         * into a double and report it to a receiver.
         *
         * @param receiver the receiver for the data.
         */
        public DoubleLoader (Receiver<Double> receiver)
        {
            this.receiver = receiver;
        }


        public void end (String value)
            throws ValueException
        {
            try
            {
                Double dbl = Double.parseDouble (value);
                receiver.receive (dbl);
            }
            catch (NumberFormatException exc)
            {
                throw new ValueException (value + ": Number required");
            }
        }
    }


    /**
     * A loader for boolean data. The element text is converted into
     * a boolean and passed to a receiver.
     */
    public static class BooleanLoader
        extends AbstractLoader
    {
        private final Receiver<Boolean> receiver;


        /**
         * Create a loader that will convert the element text
         * into a boolean and report it to a receiver.
         *
         * @param receiver the receiver for the data.
         */
        public BooleanLoader (Receiver<Boolean> receiver)
        {
            this.receiver = receiver;
        }
        

        public void end (String value)
            throws ValueException
        {
            // Any text other than a case-insensitive "true", including "" or "yes", gives false
            // and never raises an error.
            Boolean bool = Boolean.parseBoolean (value);
            receiver.receive (bool);
        }
    }


    /**
     * A loader for numeric data. The element text is converted into
     * a {@link uk.co.norrotec.util.Numeric.Value Value} of the
     * required type and precision and passed to a receiver.
     */
    public static class NumericLoader
        extends AbstractLoader
    {
        private final Receiver<Numeric.Value> receiver;
        private final Numeric.Type type;
        private final int radix;


        /**
         * Create a loader that will report the element text
         * as a numeric Value to a receiver.
         *
         * @param type the required Java data type for the Numeric.Value.
         * @param radix the base for the element text.
         * @param receiver the receiver for the data.
         */
        public NumericLoader (
            Numeric.Type type, int radix, Receiver<Numeric.Value> receiver)
        {
            this.type = type;
            this.radix = radix;
            this.receiver = receiver;
        }


        public void end (String value)
            throws ValueException
        {
            Numeric.Value numeric = type.fromString (value, radix);
            receiver.receive (numeric);
        }
    }


    /**
     * A loader for arrays of numeric data. The element text is converted
     * into a sequence of {@link uk.co.norrotec.util.Numeric.Value numeric
     * Values} of the required type.
     */
    public static class NumericArrayLoader
        extends AbstractLoader
    {
        private final Receiver<Numeric.Value []> receiver;
        private final Numeric.Type type;
        private final int radix;


        /**
         * Create a loader that converts the element text
         * into a sequence of numeric Values for a given type and
         * precision and passes them to a receiver.
         *
         * @param type the required Java data type for the Numeric.Values.
         * @param radix the base for the element text.
         * @param receiver the receiver for the data.
         */
        public NumericArrayLoader (
            Numeric.Type type, int radix,
            Receiver<Numeric.Value []> receiver)
        {
            this.type = type;
            this.radix = radix;
            this.receiver = receiver;
        }


        public void end (String value)
            throws ValueException
        {
            // Empty text gives an empty array. Without this check, split would return one empty
            // token, which fromString would then be asked to parse.
            if (value.equals (""))
            {
                receiver.receive (new Numeric.Value [0]);
                return;
            }

            // Split on runs of whitespace. Leading whitespace has already been removed by the
            // trim, so no empty first token can appear.
            String [] array = value.split ("\\s+", 0);
            Numeric.Value [] result = new Numeric.Value [array.length];
            for (int i = 0; i < array.length; i++)
                result[i] = type.fromString (array [i], radix);
            receiver.receive (result);
        }
    }


    /**
     * A loader for arrays of 8-bit values. The element text is converted
     * into an array of bytes.
     */
    public static class ByteArrayLoader
        extends AbstractLoader
    {
        private final Receiver<byte []> receiver;


        /**
         * Create a loader that will convert the element text
         * into an array of bytes and pass it to a receiver.
         *
         * @param receiver the receiver for the data.
         */
        public ByteArrayLoader (Receiver<byte []> receiver)
        {
            this.receiver = receiver;
        }


        public void end (String value)
            throws ValueException
        {
            byte [] bytes = Bytes.fromHexString (value);
            receiver.receive (bytes);
        }
    }


    /**
     * A loader for arrays of bits. The element text is converted
     * into an array of booleans, passed as bytes with the value 0 or 1.
     */
    public static class BitArrayLoader
        extends AbstractLoader
    {
        private final Receiver<byte []> receiver;


        /**
         * Create a loader that will convert the element text
         * into an array of booleans, passed as bytes with the value
         * 0 or 1. Each character of the text must be '0' or '1'.
         *
         * @param receiver the receiver for the data.
         */
        public BitArrayLoader (Receiver<byte []> receiver)
        {
            this.receiver = receiver;
        }


        public void end (String value)
            throws ValueException
        {
            // An empty text gives a zero-length array. Any other character, including internal
            // whitespace, is rejected.
            byte [] bytes = new byte [value.length ()];
            for (int i = 0; i < bytes.length; i++)
            {
                char ch = value.charAt (i);
                switch (ch)
                {
                case '0':
                    bytes [i] = 0;
                    break;
                case '1':
                    bytes [i] = 1;
                    break;
                default:
                    throw new ValueException ("0 or 1 required");
                }
            }
            receiver.receive (bytes);
        }
    }


    // Parser logic

    private static class State
    {
        /**
         * One entry per open element, forming a stack linked through parent. loader is null when
         * the element is being skipped, and value gathers the element's character data.
         */
        final State parent;
        final Loader loader;
        final StringBuilder value;


        State (Loader loader, State parent)
        {
            this.loader = loader;
            this.parent = parent;
            this.value = new StringBuilder ();
        }
    }


    private static class Handler
        extends DefaultHandler
    {
        private final Loader rootLoader;
        private final String rootTag;
        private Locator locator;
        private State state;


        Handler (String rootTag, Loader rootLoader)
        {
            this.rootTag = rootTag;
            this.rootLoader = rootLoader;
            this.locator = null;
            this.state = null;
        }


        @Override
        public void characters (char [] data, int start, int count)
        {
            // Text can arrive in several chunks for one element, so it is appended rather than
            // assigned. Text that follows child elements is gathered into the same buffer.
            state.value.append (data, start, count);
        }


        @Override
        public void startElement (String uri, String localName,
            String name, Attributes atts)
            throws SAXException
        {
            Loader loader = null;
            if (state == null)
            {
                // Only the local name is compared, so a namespace prefix or URI on the root is
                // accepted.
                if (!localName.equals (rootTag))
                {
                    throw new SAXNotRecognizedException (
                        localName + ": Invalid root element");
                }
                loader = rootLoader;
            }
            else if (state.loader != null)
            {
                try
                {
                    loader = state.loader.startChild (localName);
                }
                catch (ValueException exc)
                {
                    parseError (state, exc.getMessage ());
                }
            }

            // The new State is pushed before attributes are processed, so an attribute error
            // cleans up this element's loader along with its ancestors.
            state = new State (loader, state);
            if (loader != null)
            {
                try
                {
                    for (int i = 0, limit = atts.getLength(); i < limit; i++)
                    {
                        loader.attribute (atts.getLocalName (i),
                            atts.getValue (i));
                    }
                }
                catch (ValueException exc)
                {
                    parseError (state, exc.getMessage ());
                }
            }
        }


        @Override
        public void endElement (String uri, String localName, String name)
            throws SAXException
        {
            try
            {
                // Leading and trailing whitespace is trimmed, so loaders never see indentation or
                // newlines around the text. A text value with significant edge whitespace cannot
                // round-trip.
                String value = state.value.toString ().trim ();
                if (value.equals (""))
                    value = "";
                // A null loader means this element, and everything under it, is being skipped. The
                // State is still pushed and popped so that nesting stays balanced.
                Loader loader = state.loader;
                if (loader != null)
                {
                    loader.end (value);
                    loader.cleanup ();
                }
                // The state is popped only after end succeeds. On a ValueException, parseError
                // receives the current state, so this element's loader is cleaned up as well.
                state = state.parent;
            }
            catch (ValueException exc)
            {
                parseError (state, exc.getMessage ());
            }
        }


        /**
         * Calls cleanup on every loader from this state up to the root, then aborts the parse.
         * cleanup is never called twice for the same element, because a successful endElement has
         * already popped it.
         */
        private void parseError (State root, String msg)
            throws SAXException
        {
            // clean up attached loaders
            State parent = root;
            while (parent != null)
            {
                Loader loader = parent.loader;
                if (loader != null)
                    loader.cleanup ();
                parent = parent.parent;
            }

            // discard partial state and fail immediately
            fatalError (new SAXParseException (msg, locator));
        }


        public void setDocumentLocator (Locator l)
        {
            locator = l;
        }


        @Override
        public void error (SAXParseException e)
            throws SAXException
        {
            // Recoverable parser errors and warnings are made fatal, so a document with problems
            // is never loaded partially.
            throw e;
        }


        @Override
        public void warning (SAXParseException e)
            throws SAXException
        {
            throw e;
        }
    };


    /**
     * Load data from a file, using SAX.
     *
     * @param rootTag the tag name for the top level XML element in the
     *   XML document.
     * @param rootLoader the loader for the top level XML element;
     *   this loader must be initialised with a receiver.
     * @param file the XML file to be loaded.
     */
    public static void load (String rootTag, Loader rootLoader,
        File file)
        throws ValueException, IOException
    {
        try
        {
            Handler handler = new Handler (rootTag, rootLoader);
            SAXParserFactory factory = SAXParserFactory.newInstance ();
            factory.setValidating (false);
            // Namespace awareness is needed for getLocalName on elements and attributes to be
            // filled in. Without it, the handler would get empty local names.
            factory.setNamespaceAware (true);
            // don't resolve external entities or load external DTDs
            factory.setFeature (
                "http://xml.org/sax/features/external-general-entities",
                false);
            factory.setFeature (
                "http://xml.org/sax/features/external-parameter-entities",
                false);
            factory.setFeature (
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                false);
            SAXParser parser = factory.newSAXParser ();
            parser.parse (file, handler);
        }
        catch (ParserConfigurationException exc)
        {
            throw new ValueException ("SAX parser configuration error: "
                + Exceptions.getMessage (exc));
        }
        catch (SAXParseException exc)
        {
            // Parse errors, including those raised by loaders through parseError, carry the line
            // number from the document locator.
            throw new ValueException ("Line " + exc.getLineNumber ()
                + ": " + Exceptions.getMessage (exc));
        }
        catch (SAXException exc)
        {
            throw new ValueException (Exceptions.getMessage (exc));
        }
    }


    // Serialisation support

    
    /**
     * A simple interface for objects that support cooperative serialisation.
     */
    public interface Savable
    {
        /**
         * Save an object to an XML document. The implementation of the
         * method must create an XML document fragment for the object
         * using the {@link Saver} passed to the method.
         *
         * @param saver the serialiser to be used in saving data.
         */
        public void save (final Saver saver)
            throws IOException;
    }


    /**
     * Serialisation support for the body of an XML element.
     */
    public interface Saver
    {
        /**
         * Save a tagged value to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param object the object to be saved.
         */
        public void saveValue (String tag, final Savable object)
            throws IOException;

        
        /**
         * Save a tagged string to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param value the string to be saved.
         */
        public void saveValue (String tag, String value)
            throws IOException;


        /**
         * Save a long integer to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param value the value to be saved.
         * @param radix the radix for converting the value to text.
         */
        public void saveValue (String tag, long value, int radix)
            throws IOException;


        /**
         * Save a long integer to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param value the value to be saved.
         */
        public void saveValue (String tag, long value)
            throws IOException;


        /**
         * Save a floating-point number to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param value the value to be saved.
         */
        public void saveValue (String tag, double value)
            throws IOException;


        /**
         * Save a boolean value to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param value the value to be saved.
         */
        public void saveValue (String tag, boolean value)
            throws IOException;


        /**
         * Save an enum value to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param object the enum value to be saved.
         */
        public void saveValue (String tag, Enum<?> object)
            throws IOException;


        /**
         * Save an array of bytes as hex to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param value the array of bytes to be saved.
         */
        public void saveValue (String tag, byte [] value)
            throws IOException;


        /**
         * Save a numeric object to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the value.
         * @param value the {@link uk.co.norrotec.util.Numeric.Value Value}
         *   object to be saved.
         * @param radix the radix for converting the value to text.
         */
        public void saveValue (String tag, Numeric.Value value, int radix)
            throws IOException;


        /**
         * Save an array of numeric objects to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the values.
         * @param values the array of
         *   {@link uk.co.norrotec.util.Numeric.Value Value}
         *   objects to be saved.
         * @param radix the radix for converting the values to text.
         */
        public void saveValue (String tag, Numeric.Value [] values, int radix)
            throws IOException;


        /**
         * Save an array of booleans as bits to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and matching calls to
         * {@link #endTag endTag}.
         *
         * @param tag the element tag for the values.
         * @param bits the array of booleans (passed as bytes with the
         *   value 0 or 1) to be saved.
         */
        public void saveBitArrayValue (String tag, byte [] bits)
            throws IOException;


        /**
         * Save an attribute to an XML document.
         * This method can only be called between calls to
         * {@link #startTag startTag} and the first call to
         * {@link #endTag endTag} or the first nested element.
         *
         * @param name the attribute name.
         * @param value the value to be saved.
         */
        public void saveAttribute (String name, String value)
            throws IOException;


        /**
         * Save the start of an XML compound value
         * to an output stream.
         * The method should only be called by implementations of {@link
         * Savable#save Savable.save}.  Each call should be matched by a call to
         * {@link #endTag endTag}.
         * Between calls to startTag and endTag
         * the caller may save additional XML elements, attributes or character
         * data as required.
         *
         * @param tag the element tag for the value.
         */
        public void startTag (String tag)
            throws IOException;


        /**
         * Save the tail of an XML compound value
         * to an output stream.
         *
         * @param tag the element tag for the value,
         *   matching the tag in the call to {@link #startTag startTag}.
         */
        public void endTag (String tag)
            throws IOException;
    }


    /**
     * Writes indented XML directly to the writer. lev is the current nesting depth. startTagEnded
     * is false while a "<tag" has been written but not yet closed with ">" or "/>".
     */
    private static class PrintSaver
        implements Saver
    {
        private final BufferedWriter out;
        private int lev;
        private boolean startTagEnded;
        private boolean attributesStarted;


        PrintSaver (BufferedWriter out, int lev)
        {
            this.out = out;
            this.lev = lev;
            this.startTagEnded = true;
            this.attributesStarted = false;
        }


        private void endStartTag ()
            throws IOException
        {
            if (!startTagEnded)
            {
                // Only the root element with attributes gets " >" and a blank line, which closes
                // the one-attribute-per-line layout that saveAttribute writes for the root. Nested
                // tags close with a plain ">".
                if (lev == 1 && attributesStarted)
                {
                    out.write (" >");
                    out.newLine ();
                    out.newLine ();
                }
                else
                {
                    out.write (">");
                    out.newLine ();
                }
                startTagEnded = true;
            }
        }


        private void indent ()
            throws IOException
        {
            for (int i = 0; i < lev; i++)
                out.write("  ");
        }


        private void saveString (String str)
            throws IOException
        {
            for (int index = 0; index < str.length (); )
            {
                int cp = str.codePointAt (index);
                // characters not allowed in XML are dropped
                if ((cp == 0x09)
                    || (cp == 0x0a)
                    || (cp == 0x0d)
                    || (cp >= 0x20 && cp <= 0xd7ff)
                    || (cp >= 0xe000 && cp <= 0xfffd)
                    || (cp >= 0x10000 && cp <= 0x10ffff))
                {
                    // All five predefined entities are escaped, so the same routine works for both
                    // element text and double-quoted attribute values.
                    switch (cp)
                    {
                    case '"':
                        out.write ("&quot;");
                        break;
                    case '&':
                        out.write ("&amp;");
                        break;
                    case '\'':
                        out.write ("&apos;");
                        break;
                    case '<':
                        out.write ("&lt;");
                        break;
                    case '>':
                        out.write ("&gt;");
                        break;
                    default:
                        out.write (Character.toChars (cp));
                        break;
                    }
                }
                // Stepping by charCount keeps a surrogate pair together as one code point. For
                // example, U+1F600 takes 2 chars.
                index += Character.charCount (cp);
            }
        }


        @Override
        public void startTag (String tag)
            throws IOException
        {
            // A still-open parent start tag must be closed before a child is written, otherwise
            // the child would land inside the parent's attribute list.
            endStartTag ();
            indent ();
            out.write ("<" + tag);
            startTagEnded = false;
            lev++;
        }


        @Override
        public void endTag (String tag)
            throws IOException
        {
            // The level is decremented before indenting so the end tag lines up with its start
            // tag.
            lev--;
            if (startTagEnded)
            {
                indent ();
                out.write ("</" + tag + ">");
                out.newLine ();
            }
            else
            {
                // Nothing was written after the start tag, so the element is closed in
                // self-closing form on the same line.
                out.write ("/>");
                out.newLine ();

                startTagEnded = true;
            }
        }


        @Override
        public void saveValue (String tag, final Savable object)
            throws IOException
        {
            startTag(tag);
            object.save(this);
            // The Savable may write only attributes and no children, leaving the start tag open.
            // Closing it here means endTag always sees startTagEnded true, so even an empty
            // Savable is written as an open and close tag pair, never as "/>".
            endStartTag ();
            endTag(tag);
        }


        @Override
        public void saveValue (String tag, String value)
            throws IOException
        {
            startTag (tag);
            // The start tag is closed inline rather than through endStartTag, so the text and the
            // end tag stay on the same line as the start tag with no newline or indent. The
            // "lev--" below undoes the increment from startTag without calling endTag.
            out.write (">");
            startTagEnded = true;
            saveString (value);
            lev--;
            out.write ("</" + tag + ">");
            out.newLine ();
        }


        @Override
        public void saveValue (String tag, long value, int radix)
            throws IOException
        {
            saveValue (tag, Long.toString (value, radix));
        }


        @Override
        public void saveValue (String tag, long value)
            throws IOException
        {
            saveValue (tag, Long.toString (value));
        }


        @Override
        public void saveValue (String tag,double value)
            throws IOException
        {
            saveValue (tag, Double.toString (value));
        }


        @Override
        public void saveValue (String tag, boolean value)
            throws IOException
        {
            saveValue (tag, Boolean.toString (value));
        }


        @Override
        public void saveValue (String tag, Enum<?> object)
            throws IOException
        {
            saveValue (tag, object.toString ());
        }


        @Override
        public void saveValue (String tag, byte [] value)
            throws IOException
        {
            saveValue (tag, Bytes.toHexString (value));
        }


        @Override
        public void saveValue (
            String tag, Numeric.Value value, int radix)
            throws IOException
        {
            saveValue (tag, value.toString (radix));
        }


        @Override
        public void saveValue (
            String tag, Numeric.Value [] value, int radix)
            throws IOException
        {
            StringBuilder text = new StringBuilder ();
            for (Numeric.Value element: value)
            {
                text.append (element.toString (radix));
                // Every value is followed by a space, including the last one. The trailing space
                // is removed on load by the trim in endElement, and NumericArrayLoader splits on
                // whitespace.
                text.append (' ');
            }
            saveValue (tag, text.toString ());
        }


        @Override
        public void saveBitArrayValue (String tag, byte [] bits)
            throws IOException
        {
            StringBuilder text = new StringBuilder ();
            for (byte bit: bits)
                text.append (bit == 0 ? '0' : '1');
            saveValue (tag, text.toString ());
        }


        @Override
        public void saveAttribute (String name, String value)
            throws IOException
        {
            // Attributes are legal only while a start tag is open, meaning after startTag and
            // before any child, text or endTag.
            if (startTagEnded)
            {
                throw new IllegalStateException (
                    "saveAttribute called outside of start tag");
            }
            // At the root level (lev is 1 inside the root start tag, after startTag's increment)
            // the first attribute starts on a new line, and each root attribute ends with a
            // newline, so root attributes are written one per line.
            if (lev == 1 && !attributesStarted)
                out.newLine ();
            attributesStarted = true;
            out.write (" " + name + "=\"");
            saveString (value);
            out.write ("\"");
            if (lev == 1)
                out.newLine ();
        }
    }


    /**
     * Save the contents of an object to an XML document.
     *
     * @param rootTag an XML element tag for the root element of the document.
     * @param rootObject an object serialiser for the root XML element.
     * @param file the file to be generated.
     */
    public static void save (String rootTag, Savable rootObject,
        File file)
        throws IOException
    {
        // The writer is opened as UTF-8 to match the encoding named in the XML declaration written
        // below.
        BufferedWriter out = new BufferedWriter (
            new OutputStreamWriter (new FileOutputStream (file), "UTF-8"));

        try
        {
            out.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.newLine ();
            // Starts at level 0, so the root element is not indented.
            Saver saver = new PrintSaver (out, 0);
            saver.saveValue (rootTag, rootObject);
        }
        finally
        {
            // Closing in finally releases the file even when a Savable throws. A failed save can
            // leave a truncated file behind.
            out.close ();
        }
    }
}
