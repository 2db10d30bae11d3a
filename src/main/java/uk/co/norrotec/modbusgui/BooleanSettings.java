/*
 * Keeps boolean settings in a map from name to SimpleVariable, each created with its default
 * through addVariable before it is used. save writes every entry as a named value, and the loader
 * from getXmlLoader reads each child tag as a boolean and stores it into the variable of the same
 * name.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/**
 * A map of named preference values that can be loaded/saved in XML.
 * The values are boolean and are stored in Simple variables.
 */

public class BooleanSettings implements Xml.Savable {
    private Map<String, Variable<Boolean>> map;

    public BooleanSettings() {
        map = new HashMap<String, Variable<Boolean>> ();
    }

    public Variable<Boolean> addVariable(String name, boolean value) {
        SimpleVariable<Boolean> variable = new SimpleVariable<Boolean> (value);
        map.put(name, variable);
        return variable;
    }

    public Variable<Boolean> getVariable(String name) {
        return map.get(name);
    }

    /**
     * Throws NullPointerException if no variable was added under this name; getVariable returns
     * null instead.
     */
    public boolean getValue(String name) {
        return map.get(name).getValue();
    }

    public void setValue(String name, boolean value) {
        map.get(name).setValue(value);
    }

    @Override
    public void save(Xml.Saver xmlSaver) throws IOException {
        // Entries are written in HashMap iteration order, which is unspecified.
        for (Map.Entry<String, Variable<Boolean>> entry : map.entrySet())
            xmlSaver.saveValue(entry.getKey(), entry.getValue().getValue());
    }

    public Xml.Loader getXmlLoader() {
        return new XmlLoader();
    }

    private class XmlLoader extends Xml.AbstractLoader {
        @Override
        public Xml.Loader startChild(String tag) {
            return new Xml.BooleanLoader(new Xml.Receiver<Boolean> () {
                @Override
                public void receive(Boolean value) throws ValueException {
                    // Tags with no registered variable are ignored, so only names added beforehand
                    // are ever loaded.
                    Variable<Boolean> variable = map.get(tag);
                    if (variable != null)
                        variable.setValue(value);
                }
            });
        }

        @Override
        public void end(String tag) {
        }
    }
}
