/*
 * Checks on the event dispatch thread that deleting a command listed before the selected one keeps
 * the same Command selected: reads a to d are added, c is selected, a is deleted, and the
 * selection is read back and compared by identity.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertSame;

import java.awt.EventQueue;

import org.junit.Test;

/**
 * The command list behind the command table: deleting a command keeps the user's selection.
 */
public class CommandListTest {

	@Test
	public void deletingAnotherCommandKeepsTheSelection() throws Exception {
		final Command[] selected = new Command[2];
		EventQueue.invokeAndWait(() -> {
			CommandList commands = new CommandList();
			for (String name : new String[] { "a", "b", "c", "d" })
				commands.addCommand(new CommandRead(name, 0, 1, null));
			selected[0] = commands.getCommand("c");
			commands.getSelectedCommand().setValue(selected[0]);
			commands.deleteCommand(commands.getCommand("a"));
			selected[1] = commands.getSelectedCommand().getValue();
		});
		assertSame(selected[0], selected[1]);
	}
}
