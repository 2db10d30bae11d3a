/*
 * Round-trips commands through XML: assertRoundTrip adds them to one CommandList, saves it to a
 * temporary file under the root name commands, and loads that file into a second list through its
 * XML loader. It then checks the count and that each command equals its loaded copy. The tests
 * cover the numbered command types, a read and a write, and a broadcast custom command.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.xml.Xml;

/**
 * Commands saved with a CommandList and loaded into a new one come back equal.
 */
public class CommandXmlTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Saves the commands in one list and checks that each loads back equal. The list must be used
	 * on the event dispatch thread.
	 */
	private void assertRoundTrip(final Command... commands) throws Exception {
		// TemporaryFolder.newFile fails if the file already exists, so each test can call
		// assertRoundTrip only once.
		final File file = folder.newFile("commands.xml");
		final CommandList loaded = new CommandList();
		EventQueue.invokeAndWait(() -> {
			try {
				CommandList saved = new CommandList();
				for (Command command : commands)
					saved.addCommand(command);
				Xml.save("commands", saved, file);
				Xml.load("commands", loaded.getXmlLoader(), file);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(commands.length, loaded.getSize());
		// Commands are matched by their toString text, not by position, so load order does not
		// matter.
		for (Command command : commands)
			assertEquals(command, loaded.getCommand(command.toString()));
	}

	@Test
	public void newCommandsLoadBackEqual() throws Exception {
		Numeric.Type int16 = Numeric.Type.int16;
		DeviceId deviceId = new DeviceId();
		deviceId.put(0, "Vendor");
		deviceId.put(0x80, "Extra");
		// Command5 gets a ModbusException rather than null, and the device identification includes
		// object 0x80, so both must survive saving and loading.
		assertRoundTrip(
			new Command4("read", 2, 100, 2, int16, 16, true, null,
				new Numeric.Value[] { int16.createValue(7), int16.createValue(-2) }),
			new Command5("coil", 0, 11, true, new ModbusException(2, null, null, true)),
			new Command6("write", 3, 102, Numeric.Type.int32, 16,
				Numeric.Type.int32.createValue(0x12345678), null),
			new Command22("mask", 4, 103, 0xf0f0, 0x0005, 2, null),
			new Command43("ident", 5, 3, 0x80, true, null, deviceId));
	}

	@Test
	public void readAndWriteOfMoreThan127ValuesLoadBack() throws Exception {
		assertRoundTrip(new CommandRead("read", 10, 200, null), new CommandWrite("write", 10, 200, null));
	}

	@Test
	public void command8WithSubFunction3LoadsBack() throws Exception {
		assertRoundTrip(new Command8("delimiter", 1, 3, 16, 0x0a00, true, null, 0x0a00));
	}

	@Test
	public void broadcastCustomCommandLoadsBack() throws Exception {
		// Slave 0 is the Modbus broadcast address; the data includes the bytes 0 and 0xff.
		assertRoundTrip(new CommandCustom("broadcast", 0, 5, new byte[] { 0, 1, (byte) 0xff, 0 },
			true, null, new byte[0]));
	}
}
