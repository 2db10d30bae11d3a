/*
 * Holds the device identification objects and a separate byte array. It writes both to XML and
 * rebuilds them on load, notifying value listeners. The DeviceId passes through its clone method
 * in both directions, and the byte array is copied with clone.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.xml.Xml;

public class DeviceIdSettings implements Xml.Savable {

	private DeviceId				deviceId	= new DeviceId();
	private byte[]					data;
	private final ValueEventSource	listeners;

	public DeviceIdSettings(Product product) {
		// Default objects 0 to 2 hold a fixed vendor string, the product name and the version.
		deviceId.put(0, "Example Corp");
		deviceId.put(1, product.getName());
		deviceId.put(2, product.getVersion());
		data = new byte[0];
		listeners = new ValueEventSource();
	}

	public DeviceId getDeviceId() {
		return deviceId.clone();
	}

	public void setDeviceId(DeviceId newId) {
		// Listeners are notified only when the new object differs by equals.
		if (!newId.equals(deviceId)) {
			deviceId = newId.clone();
			listeners.fireValueChanged(this);
		}
	}

	public byte[] getCmd17Data() {
		return data.clone();
	}

	public void setCmd17Data(byte[] newData) {
		// Unlike setDeviceId, this fires no value event.
		data = newData.clone();
	}

	public void save(Xml.Saver saver) throws IOException {
		// The element names written here, "objects" and "cmd17", are the same ones the loader
		// below matches.
		saver.startTag("objects");
		DeviceIdXml.save(saver, deviceId);
		saver.endTag("objects");
		saver.saveValue("cmd17", data);
	}

	public Xml.Loader getXmlLoader() {
		// State is reset as soon as the loader is created, so an element missing from the file
		// leaves an empty DeviceId or empty array.
		deviceId = new DeviceId();
		data = new byte[0];

		return new Xml.AbstractLoader() {

			@Override
			public Xml.Loader startChild(String name) {
				if (name.equals("objects")) {
					return DeviceIdXml.getXmlLoader(new Xml.Receiver<DeviceId>() {
						public void receive(DeviceId obj) {
							deviceId = obj;
						}
					});
				}
				if (name.equals("cmd17")) {
					return new Xml.ByteArrayLoader(new Xml.Receiver<byte[]>() {
						public void receive(byte[] obj) {
							data = obj;
						}
					});
				}
				return null;
			}

			@Override
			public void cleanup() {
				// Fires once after loading finishes, whether or not anything changed.
				listeners.fireValueChanged(DeviceIdSettings.this);
			}

		};
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
