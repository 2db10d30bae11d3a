package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Main window jobs, with the front end built as the registration check's callback builds it.
 */
public class FrontendRTest {
	private FrontendR frontend;

	/** Descriptor of a master-only edition, as ModMaster's. */
	private static class MasterProduct implements Product {
		public Class getProductClass() { return FrontendRTest.class; }
		public int getCode() { return 31; }
		public int getMajorVersion() { return 2; }
		public String getVersion() { return "2.0"; }
		public String getName() { return "ModMaster"; }
		public String getDescription() { return "Modbus Diagnostic Master"; }
		public boolean hasSlaveMode() { return false; }
		public boolean isTester() { return false; }
	}

	private Object call(String name, Class<?> type, Object arg) throws Exception {
		Method method = type == null ? FrontendR.class.getDeclaredMethod(name)
				: FrontendR.class.getDeclaredMethod(name, type);
		method.setAccessible(true);
		return type == null ? method.invoke(frontend) : method.invoke(frontend, arg);
	}

	private Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Before
	public void setUp() throws Exception {
		frontend = new FrontendR(new MasterProduct());
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					call("buildSettings", null, null);
					call("buildBackend", null, null);
					call("buildGui", null, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		frontend.getMainFrame().dispose();
	}

	@Test
	public void importOfUnreadableCsvFileKeepsRegisters() throws Exception {
		final Registers registers = (Registers) field(frontend, "registers");
		final Object[] ok = new Object[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					registers.addRegister(new Register(40001));
					ok[0] = call("loadAndCheckCsvFile", File.class,
							new File("no-such-dir", "registers.csv"));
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
		final RegisterTable registerTable = (RegisterTable) field(frontend, "registerTable");
		final String[] shown = new String[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					((Registers) field(frontend, "registers")).addRegister(new Register(40001));
					// The Name column is dragged to third place, where the Value column was.
					((JTable) field(registerTable, "table")).moveColumn(1, 2);
					shown[0] = registerTable.verify("pump speed", 0, 2, false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals("pump speed", shown[0]);
	}
}
