package uk.co.norrotec.modbus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceId implements Cloneable {

    private Map<Integer, String> objects = new TreeMap<Integer, String>();

    private Map<Integer, String> names = new TreeMap<Integer, String>();

    /**
     * IDs are limited to 0-255, one byte.
     */
    private void checkId(int i) {
        if (i < 0 || i > 0xff) {
            throw new IllegalArgumentException("ID out of range: " + i);
        }
    }

    public DeviceId() {

        // standard names
        names.put(0, "Vendor Name");
        names.put(1, "Product Code");
        names.put(2, "Major/Minor Revision");
        names.put(3, "Vendor URL");
        names.put(4, "Product Name");
        names.put(5, "Model Name");
        names.put(6, "User Application Name");
    }

    /**
     * Returns a value from the device identifier.
     * 
     * @param id
     *            ID of the entry required.
     * 
     * @return String supplied, or null if no entry for that ID.
     */
    public String get(int id) {
        checkId(id);
        return objects.get(id);
    }

    /**
     * Returns a value from the device identifier.
     * 
     * @param id
     *            ID of the entry required.
     * 
     * @return Byte array (UTF-8 encoded), or null if no entry for that ID.
     */
    public byte[] getBytes(int id) {
        checkId(id);
        String s = objects.get(id);
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this cannot be thrown.
            throw new AssertionError("Unreachable");
        }
    }

    /**
     * Sets a value in the device identifier.
     * 
     * @param id
     *            ID of the entry required.
     * @param s
     *            String to be the value of the entry, or null to remove the
     *            entry.
     */
    public void put(int id, String s) {
        checkId(id);
        if (s == null) {
            objects.remove(id);
        } else {
            try {
                // The limit applies to encoded UTF-8 bytes, not characters, so a shorter string
                // with multi-byte characters can still be rejected.
                if (s.getBytes("UTF-8").length > 0xff) {
                    throw new IllegalArgumentException("Object too long: " + s);
                }
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError("Unreachable");
            }
            objects.put(id, s);
        }
    }

    /**
     * Returns a "standard" name for the given ID.
     * 
     * @param id
     *            ID of the entry required.
     * 
     * @return Name for the ID. If there is no name for the ID, an empty string
     *         is returned.
     */
    public String getName(int id) {
        String s;

        s = names.get(id);
        return s != null ? s : "";
    }

    /**
     * Sets the "standard" name for an ID.
     * 
     * @param id
     *            ID of the entry required.
     * @param name
     *            Name to be given to the ID. An empty string removes the name.
     */
    public void setName(int id, String name) {
        // An empty name is treated as removal, the same as null.
        if ("".equals(name)) {
            name = null;
        }
        if (name == null) {
            names.remove(id);
        } else {
            names.put(id, name);
        }
    }

    /**
     * Puts a byte array into the device identifier.
     * 
     * The bytes are decoded as UTF-8.
     * 
     * @param id
     *            ID of the entry required.
     * @param a
     *            Contents of the entry as a byte array.
     */
    public void putBytes(int id, byte[] a) {
        // The limit applies to the raw byte length before decoding.
        if (a.length > 0xff) {
            throw new IllegalArgumentException("Object too long: " + a);
        }
        try {
            objects.put(id, new String(a, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("Unreachable");
        }
    }

    /**
     * Returns a list of the entry IDs present.
     * 
     * @return List of ID numbers.
     */
    public ArrayList<Integer> getIds() {
        ArrayList<Integer> list = new ArrayList<Integer>();

        for (int i : objects.keySet()) {
            list.add(Integer.valueOf(i));
        }
        return list;
    }

    /**
     * Returns a list of the "basic" entry IDs present.
     * 
     * @param from
     *            Lowest ID to return.
     * 
     * @return List of ID numbers.
     */
    public List<Integer> getBasicIds(int from) {
        List<Integer> list = new ArrayList<Integer>();

        for (int i : objects.keySet()) {
            // Basic IDs are 0-2, regular IDs 3-0x7F and extended IDs 0x80 and up. The TreeMap key
            // set is ascending, so each list comes back sorted.
            if (i >= from && i <= 2) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Returns a list of the "regular" entry IDs present.
     * 
     * @param from
     *            Lowest ID to return.
     * 
     * @return List of ID numbers.
     */
    public List<Integer> getRegularIds(int from) {
        List<Integer> list = new ArrayList<Integer>();

        for (int i : objects.keySet()) {
            if (i >= from && i >= 3 && i <= 0x7f) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Returns a list of the "extended" entry IDs present.
     * 
     * @param from
     *            Lowest ID to return.
     * 
     * @return List of ID numbers.
     */
    public List<Integer> getExtendedIds(int from) {
        List<Integer> list = new ArrayList<Integer>();

        for (int i : objects.keySet()) {
            if (i >= from && i >= 0x80) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Returns the "conformity level" according to the Modbus spec.
     * 
     * @return Device identifier conformity code.
     */
    public int getConformityLevel() {
        // 0x81 means basic entries only, 0x82 means some regular entries and 0x83 means some
        // extended entries. Returning at the first extended ID is safe because 0x83 is the highest
        // level.
        int level = 0x81;

        for (int i : objects.keySet()) {
            if (i >= 0x80) {
                return 0x83;
            } else if (i >= 0x03) {
                level = 0x82;
            }
        }
        return level;
    }

    @Override
    public DeviceId clone() {
        DeviceId d = new DeviceId();

        // The maps are copied, so later puts or removals on the clone do not affect this object.
        d.objects.putAll(objects);
        d.names.clear();
        d.names.putAll(names);
        return d;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceId)) {
            return false;
        }
        DeviceId d = (DeviceId) o;
        // Names are part of equality as well as the object values.
        return d.objects.equals(objects) && d.names.equals(names);
    }

    @Override
    public int hashCode() {
        return objects.hashCode() * 31 + names.hashCode();
    }

}
