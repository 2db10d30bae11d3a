/*
 * Builds a tester-edition FrontendT through Editions and takes its settings and statusBar fields,
 * so that command panels can be built the way the frontend builds them. The test shows two unsent
 * commands in turn on a Command7Panel and on a Command11Panel, then expects the inactive
 * background on each result field.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.EventQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;

/**
 * The tester's command panels showing one unsent command after another: the actual result, which
 * is still the expected one, is compared with the expected result of the command now shown.
 */
public class CommandPanelTest {
	private FrontendT frontend;
	private Settings settings;
	private StatusBar statusBar;

	@Before
	public void setUp() throws Exception {
		frontend = Editions.build(new FrontendT(Editions.product(Editions.TESTER)));
		settings = (Settings) Editions.field(frontend, "settings");
		statusBar = (StatusBar) Editions.field(frontend, "statusBar");
	}

	@After
	public void tearDown() throws Exception {
		frontend.getMainFrame().dispose();
	}

	/**
	 * Takes the panel's named field, which must hold a WComponent, and returns the background of
	 * the component it wraps.
	 */
	private static Color background(Object panel, String field) throws Exception {
		return ((WComponent<?>) Editions.field(panel, field)).getComponent().getBackground();
	}

	@Test
	public void nextCommandComparesWithItsOwnExpectedResult() throws Exception {
		final Color[] colours = new Color[3];
		// Checked exceptions are wrapped so that invokeAndWait passes them on and the test fails.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Command7Panel panel7 = new Command7Panel(frontend, settings, statusBar, true);
					// Commands a and b differ only in their last argument, 5 and then 6.
					panel7.setCommand(new Command7("a", 1, 10, true, null, 5));
					panel7.setCommand(new Command7("b", 1, 10, true, null, 6));
					colours[0] = background(panel7, "statusField");
					Command11Panel panel11 = new Command11Panel(frontend, settings, statusBar, true);
					panel11.setCommand(new Command11("a", 1, true, null, 5, 7));
					panel11.setCommand(new Command11("b", 1, true, null, 6, 8));
					colours[1] = background(panel11, "statusField");
					colours[2] = background(panel11, "countField");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		for (Color colour : colours)
			assertEquals(Gui.COLOUR_BACKGROUND_INACTIVE, colour);
	}
}
