/*
 * Writes a DeviceId to XML and reads it back. save emits one "object" element per id, holding the
 * id in hex, the name only when it is non-empty, and the value. The loader returns a child loader
 * for each "object"; that loader collects id, name and value and stores them into one shared
 * DeviceId when the element ends. Ending the outer element hands the finished DeviceId to the
 * receiver.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public final class DeviceIdXml {
    private DeviceIdXml() {
    }
    public static void save(Xml.Saver saver, DeviceId deviceId)
            throws IOException {
        for (Integer id: deviceId.getIds()) {
            saver.startTag("object");
            saver.saveValue("id", id, 16);
            String name = deviceId.getName(id);
            // An empty name is left out, because the loader defaults name to "" when the tag is
            // absent.
            if (!name.equals(""))
                saver.saveValue("name", name);
            saver.saveValue("value", deviceId.get(id));
            saver.endTag("object");
        }
    }
    public static Xml.Loader getXmlLoader(Xml.Receiver<DeviceId>
            receiver) {
        return new XmlLoader(receiver);
    }

    private static class XmlLoader extends Xml.AbstractLoader {
        private final Xml.Receiver<DeviceId> receiver;
        private DeviceId deviceId;

        XmlLoader(Xml.Receiver<DeviceId> receiver0) {
            receiver = receiver0;
            deviceId = new DeviceId();
        }

        /**
         * Tags other than "object" return null, and so do unknown tags inside an object.
         */
        public Xml.Loader startChild(String name) {
            if (name.equals("object"))
                return new Xml.AbstractLoader() {
                    // Starts at -1 so that end can tell whether an id tag was read; name and value
                    // default to empty.
                    int id = -1;
                    String name = "";
                    String value = "";
                    public Xml.Loader startChild(String tag) {
                        if (tag.equals("id"))
                            return new Xml.IntegerLoader(0, 255, 16,
                                new Xml.Receiver<Integer>() {
                                    public void receive(Integer v) {
                                        id = v;
                                    }
                                });
                        if (tag.equals("name"))
                            return new Xml.StringLoader(
                                new Xml.Receiver<String>() {
                                    public void receive(String v) 
                                            throws ValueException {
                                        name = v;
                                    }
                                });
                        if (tag.equals("value"))
                            return new Xml.StringLoader(
                                new Xml.Receiver<String>() {
                                    public void receive(String v) 
                                            throws ValueException {
                                        value = v;
                                    }
                                });
                        return null;
                    }
                    public void end(String text) throws ValueException {
                        if (!text.equals(""))
                            throw new ValueException("Value not allowed");
                        // An object without an id is dropped; with an id, its value and name
                        // overwrite any earlier entry for the same id.
                        if (id >= 0) {
                            deviceId.put(id, value);
                            deviceId.setName(id, name);
                        }
                    }
                };
            return null;
        }

        public void end(String value) throws ValueException {
            if (!value.equals(""))
                throw new ValueException("Value not allowed");
            // Called once the outer element closes, after all objects have been added.
            receiver.receive(deviceId);
        }
    }
}
