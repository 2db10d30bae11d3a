/*
 * Holds the current BigValueFlags and tells value listeners when they are replaced. The three
 * flags are saved as XML children and read back through XmlLoader. setValue fires only when the
 * new flags differ by equals, but a completed XML load always replaces the flags and fires.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/**
 * The settings for handling big values.
 */
public class BigValueSettings implements Xml.Savable, Variable<BigValueFlags> {

    private BigValueFlags flags;
    private final ValueEventSource listeners;

    /**
     * Constructor.
     */
    public BigValueSettings() {
        flags = new BigValueFlags();
        listeners = new ValueEventSource();
    }

    @Override
    public BigValueFlags getValue() {
        return flags;
    }

    @Override
    public void setValue(BigValueFlags flags) {
        // The argument must be non-null, since equals is called on it; equal flags are ignored and
        // no event fires.
        if (!flags.equals(this.flags)) {
            this.flags = flags;
            listeners.fireValueChanged(this);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        // These tag names must match those accepted in XmlLoader.startChild.
        saver.saveValue("littleendian",
                Boolean.toString(flags.getLittleEndian()));
        saver.saveValue("wordregisters",
                Boolean.toString(flags.getWordRegisters()));
        saver.saveValue("wordcount",
                Boolean.toString(flags.getWordCount()));
    }

    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }

    /**
     * Collects the child values as they arrive; any flag whose tag is absent stays false, and an
     * unrecognised tag gets a null loader.
     */
    private class XmlLoader extends Xml.AbstractLoader {

        private boolean littleEndian = false;
        private boolean wordRegisters = false;
        private boolean wordCount = false;

        @Override
        public Xml.Loader startChild(String tag) {
            if (tag.equals("littleendian")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        littleEndian = value;
                    }
                });
            }
            if (tag.equals("wordregisters")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        wordRegisters = value;
                    }
                });
            }
            if (tag.equals("wordcount")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        wordCount = value;
                    }
                });
            }
            return null;
        }

        @Override
        public void end(String value) throws ValueException {
            // The element itself must carry no text of its own; only its children hold values.
            if (!value.equals("")) {
                throw new ValueException("Value not allowed");
            }
            // Replaces the flags and fires even when they equal the previous flags, unlike
            // setValue.
            flags = new BigValueFlags(littleEndian, wordRegisters, wordCount);
            listeners.fireValueChanged(BigValueSettings.this);
        }
    }

    @Override
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
}
