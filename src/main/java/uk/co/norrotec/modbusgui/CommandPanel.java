/*
 * Declares what a command editing panel must provide: a titled Swing panel that builds a named
 * Command from its fields, shows a given command and its results, validates fields, reports edits
 * to value listeners, and accepts enabling and a slave id.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.ValueListener;

public interface CommandPanel {
	public String getTitle();

	public JPanel getPanel();

	public Command createCommand(final String name);

	public void setCommand(final Command command);

	public void setActualResults(final Command.Result result);

	public String getTag();

	public String getName();

	public Action getHelpAction();

	public void initialize();

	public boolean checkFields();

	public void addValueListener(ValueListener listener);

	public void removeValueListener(ValueListener listener);

	public void setEnabled(boolean enabled);

	public void setSlaveId(int slaveId);
}
