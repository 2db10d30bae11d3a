/*
 * Holds one AddressMap for the settings, hands out copies of it, and notifies registered listeners
 * when it is replaced. save writes the four register and bit maps as elements holding base and
 * size, followed by the exception-status and diagnostic registers and the byte-swap and
 * bit-reverse flags. The loader returned by getXmlLoader reads those same element names into a
 * fresh map. When loading ends, that map replaces the held one and a change event fires. Whatever
 * the XML omits keeps the default of a new AddressMap.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.xml.Xml;

/** Container for an AddressMap, supporting events on change, cloning,
 * and XML persistence. */
public class AddressSettings implements Xml.Savable {
    private AddressMap addressMap = new AddressMap();
    private final ValueEventSource listeners = new ValueEventSource();
    private static final int MIN_BASE = 0;
    private static final int MAX_BASE = Integer.MAX_VALUE;
    private static final int MIN_SIZE = 0;
    /**
     * Loaded map sizes are limited to 0 through 0x10000 (65536), and loaded bases to any
     * non-negative int.
     */
    private static final int MAX_SIZE = 0x10000;

    public AddressMap getAddressMap() {
        // Callers get a clone, so changing the returned map never alters these settings without
        // going through setAddressMap.
        return addressMap.clone();
    }

    public void setAddressMap(AddressMap addressMap) {
        // The argument must be non-null because equals is called on it. An equal map is ignored,
        // so listeners hear only real changes, and the stored clone keeps the caller from changing
        // the map afterwards.
        if (!addressMap.equals(this.addressMap)) {
            this.addressMap = addressMap.clone();
            listeners.fireValueChanged(this);
        }
    }

    private void saveMap(String name, AddressMap.Map m, Xml.Saver w)
                    throws IOException {
        w.startTag(name);
        w.saveValue("base", m.getBase());
        w.saveValue("size", m.getSize());
        w.endTag(name);
    }

    /**
     * Element names here must match those recognised by XmlLoader.startChild, or saved values will
     * not be read back.
     */
    public void save(Xml.Saver w) throws IOException {
        saveMap("holding_register", addressMap.getHoldingRegisterMap(), w);
        saveMap("input_register", addressMap.getInputRegisterMap(), w);
        saveMap("coil", addressMap.getCoilMap(), w);
        saveMap("discrete_input", addressMap.getDiscreteInputMap(), w);
        w.saveValue("exception_status",
                                addressMap.getExceptionStatusRegister());
        w.saveValue("diagnostic", addressMap.getDiagnosticRegister());
        w.saveValue("byte_swap", addressMap.getByteSwap());
        w.saveValue("bit_reverse", addressMap.getBitReverse());
    }

    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }

    private class XmlLoader extends Xml.AbstractLoader {
        /**
         * This field shadows the outer addressMap, so children load into a separate map and the
         * current settings stay untouched until end.
         */
        private AddressMap addressMap = new AddressMap();

        @Override
        public Xml.Loader startChild(String name) {
            if (name.equals("holding_register")) {
                return new MapLoader(addressMap.getHoldingRegisterMap());
            }
            if (name.equals("input_register")) {
                return new MapLoader(addressMap.getInputRegisterMap());
            }
            if (name.equals("coil")) {
                return new MapLoader(addressMap.getCoilMap());
            }
            if (name.equals("discrete_input")) {
                return new MapLoader(addressMap.getDiscreteInputMap());
            }
            if (name.equals("exception_status")) {
                // Unlike map bases, these two registers accept -1 as well as any non-negative int.
                return new Xml.IntegerLoader(-1, Integer.MAX_VALUE,
                    new Xml.Receiver<Integer>() {
                        public void receive(Integer value) {
                            addressMap.setExceptionStatusRegister(value);
                        }
                    });
            }
            if (name.equals("diagnostic")) {
                return new Xml.IntegerLoader(-1, Integer.MAX_VALUE,
                    new Xml.Receiver<Integer>() {
                        public void receive(Integer value) {
                            addressMap.setDiagnosticRegister(value);
                        }
                    });
            }
            if (name.equals("byte_swap")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    public void receive(Boolean value) {
                        addressMap.setByteSwap(value);
                    }
                });
            }
            if (name.equals("bit_reverse")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    public void receive(Boolean value) {
                        addressMap.setBitReverse(value);
                    }
                });
            }
            // Child elements with any other name get no loader.
            return null;
        }

        @Override
        public void end(String name) {
            // The loaded map is installed directly, without cloning or an equality check. A change
            // event therefore fires after every load, even when the values match the previous map.
            AddressSettings.this.addressMap = addressMap;
            listeners.fireValueChanged(AddressSettings.this);
        }

        private class MapLoader extends Xml.AbstractLoader {
            /**
             * Base and size values read from the XML are set on this Map object, which was taken
             * from the loader's map.
             */
            private final AddressMap.Map m;

            MapLoader(AddressMap.Map m) {
                this.m = m;
            }

            @Override
            public Xml.Loader startChild(String name) {
                if (name.equals("base")) {
                    return new Xml.IntegerLoader(MIN_BASE, MAX_BASE,
                        new Xml.Receiver<Integer>() {
                            public void receive(Integer value) {
                                m.setBase(value);
                            }
                    });
                }
                if (name.equals("size")) {
                    return new Xml.IntegerLoader(MIN_SIZE, MAX_SIZE,
                        new Xml.Receiver<Integer>() {
                            public void receive(Integer value) {
                                m.setSize(value);
                            }
                    });
                }
                return null;
            }

            /**
             * Each value is applied as soon as its child element is read, so nothing is left to do
             * at the end of the element.
             */
            @Override
            public void end(String name) {}
        }
    }

    public void addValueListener(ValueListener l) {
        listeners.addListener(l);
    }

    public void removeValueListener(ValueListener l) {
        listeners.removeListener(l);
    }
}
