/*
 * Each test builds a fresh master-edition front end and does its work inside one invokeAndWait
 * call on the event thread. Results are carried out through a one-element array, because the
 * anonymous Runnable can capture only final locals, and are asserted on afterwards. The main frame
 * is disposed after every test.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.util.Numeric;

/**
 * Main window jobs of ModMaster, with the front end built as the registration check's callback
 * builds it.
 */
public class FrontendRTest {
	private FrontendR frontend;

	@Before
	public void setUp() throws Exception {
		frontend = Editions.frontend(Editions.MASTER);
	}

	@After
	public void tearDown() throws Exception {
		frontend.getMainFrame().dispose();
	}

	@Test
	public void importOfUnreadableCsvFileKeepsRegisters() throws Exception {
		final Registers registers = (Registers) Editions.field(frontend, "registers");
		final Object[] ok = new Object[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					registers.addRegister(new Register(40001));
					Method load = FrontendR.class.getDeclaredMethod("loadAndCheckCsvFile", File.class);
					load.setAccessible(true);
					// The parent directory does not exist, so the file cannot be read. The
					// register added above must survive the failed import.
					ok[0] = load.invoke(frontend, new File("no-such-dir", "registers.csv"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(Boolean.FALSE, ok[0]);
		assertEquals(1, registers.getSize());
		assertEquals(40001, registers.getRegisterAt(0).getAddress());
	}

	@Test
	public void cellCheckFollowsMovedColumn() throws Exception {
		final RegisterTable registerTable = (RegisterTable) Editions.field(frontend, "registerTable");
		final String[] shown = new String[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					((Registers) Editions.field(frontend, "registers")).addRegister(new Register(40001));
					// The Name column is dragged to third place, where the Value column was.
					((JTable) Editions.field(registerTable, "table")).moveColumn(1, 2);
					// After the move, view column 2 shows Name, so verify at column 2 must treat
					// the text as a name and hand it back unchanged.
					shown[0] = registerTable.verify("pump speed", 0, 2, false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals("pump speed", shown[0]);
	}

	@Test
	public void int64ValueAboveSignedRangeShownInHexOrUnsignedReadsBack() throws Exception {
		final RegisterTable registerTable = (RegisterTable) Editions.field(frontend, "registerTable");
		final String[][] shown = new String[2][2];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Register register = new Register(40001);
					Registers registers = (Registers) Editions.field(frontend, "registers");
					registers.addRegister(register);
					registers.registersChanged();
					register.setType(Numeric.Type.int64);
					register.setValue(-1L);
					register.setRadix(16);
					shown[0][0] = register.getValueString();
					shown[0][1] = registerTable.verify(shown[0][0], 0, 2, false);
					// Unsigned decimal through a scale of 0.5, which doubles the value shown.
					register.setRadix(0);
					register.setScale(0.5);
					shown[1][0] = register.getValueString();
					shown[1][1] = registerTable.verify(shown[1][0], 0, 2, false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// -1 as int64 has all 64 bits set and is shown in hex as sixteen f's, which is 2^64 - 1
		// and above Long.MAX_VALUE. verify must read that text back to the same string.
		assertEquals("ffffffffffffffff", shown[0][1]);
		// Unsigned, the value is 2^64 - 1 = 18446744073709551615, and the scale of 0.5 doubles it
		// to 36893488147419103230, beyond the long range. verify must return that same text.
		assertEquals("36893488147419103230", shown[1][0]);
		assertEquals(shown[1][0], shown[1][1]);
	}
}
