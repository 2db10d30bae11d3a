/*
 * Adds one register and announces the change, then adds two more before announcing again. The
 * register at address 40003 must then sit at index 2, behind the two added before it.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Adding registers in the main window while the register selectors of the configuration window
 * show the list.
 */
public class RegisterListTest {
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
	public void secondAddOfRegistersIsListed() throws Exception {
		final Registers registers = (Registers) Editions.field(frontend, "registers");
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				registers.addRegister(new Register(40001));
				registers.registersChanged();
				registers.addRegister(new Register(40002));
				registers.addRegister(new Register(40003));
				registers.registersChanged();
			}
		});
		assertEquals(2, registers.getIndex(registers.getRegister(40003)));
	}
}
