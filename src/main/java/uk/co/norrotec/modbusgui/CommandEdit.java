/*
 * Provides the Swing card for editing saved Modbus commands. A selector picks a command from the
 * settings' command list, and the panel whose tag matches is shown in a card layout. A name field
 * and Apply, Copy, Reset and Send buttons then act on that command. The fields command and
 * commandPanel are shared state changed by selectCommand and Apply, and update and
 * setButtonsEnabled recompute the display after list, backend-state, panel or name changes. Send
 * builds an unnamed command from the panel and runs it through a backend task, whose done callback
 * puts the results back on the same panel.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.Verifier;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.util.ValueException;

public class CommandEdit implements TreeCard
{
  private final Frontend frontend;
  private final boolean isTester;
  private final Backend backend;
  private final Settings settings;
  private final CommandDefine commandDefine;
  private final StatusBar statusBar;
  private final JPanel outerPanel;
  private final JPanel cardPanel;
  private final WTextField nameField;
  private final JButton sendButton;
  private final JButton saveButton;
  private final JButton resetButton;
  private final JButton copyButton;
  /**
   * One panel per command kind, and index 0 is the panel shown first; when isTester is set the
   * read and write panels are left out, so the custom panel comes first.
   */
  private final List<CommandPanel> commandPanels;
  private final CommandList commands;
  private final CommandList.Selector commandSelector;
  /**
   * Keyed by each panel's getTag; selectCommand looks up a command's tag here to choose its panel,
   * and a later panel with a duplicate tag would replace an earlier one.
   */
  private final Map<String, CommandPanel> panelMap;
  /**
   * Changes only when a non-null command is selected, so after the selection is cleared it still
   * points at the last panel used.
   */
  private CommandPanel commandPanel;
  /**
   * Null until a command is selected; it is compared by identity with the selector value and with
   * lookups by name.
   */
  private Command command;
  private final ValueEventSource statusListeners;

  public CommandEdit(Frontend frontend, Backend backend, Settings settings,
    CommandDefine commandDefine)
  {
    // The constructor must run on the event dispatch thread.
    Event.checkIsEventDispatchThread();
    this.frontend = frontend;
    this.backend = backend;
    this.settings = settings;
    this.commandDefine = commandDefine;
    this.isTester = frontend.getProduct().isTester();
    this.statusListeners = new ValueEventSource();

    this.statusBar = new StatusBar("comedit", frontend.getHelpViewer());
    // Forwards status bar changes to this card's own status listeners, so anything watching
    // hasError is told when an error appears or clears.
    statusBar.addStatusListener(new ValueListener()
    {
      @Override
      public void valueChanged(ValueEvent event)
      {
        fireStatusChanged();
      }
    });
    this.commands = settings.getCommands();
    this.commandPanels = new ArrayList<>();
    if (!isTester)
    {
      commandPanels.add(new CommandReadPanel(frontend, settings, statusBar));
      commandPanels.add(new CommandWritePanel(frontend, settings, statusBar));
    }
    commandPanels.add(new CommandCustomPanel(frontend, settings, statusBar, false));
    commandPanels.add(new CommandRawPanel(frontend, statusBar, false));
    commandPanels.add(new Command1Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command2Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command3Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command4Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command5Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command6Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command7Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command8Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command11Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command15Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command16Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command17Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command22Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command23Panel(frontend, settings, statusBar, false));
    commandPanels.add(new Command43Panel(frontend, settings, statusBar, false));

    // Starts on the first panel but disabled, because no command is selected yet.
    this.commandPanel = commandPanels.get(0);
    commandPanel.setEnabled(false);
    this.panelMap = new HashMap<>();
    for (CommandPanel cp : commandPanels)
      panelMap.put(cp.getTag(), cp);
    command = null;

    outerPanel = new JPanel();
    outerPanel.setLayout(new BorderLayout());

    JLabel label = Gui.createDialogHeading("Edit Command");
    outerPanel.add(label, BorderLayout.NORTH);
    outerPanel.add(statusBar, BorderLayout.SOUTH);

    JPanel panel = new JPanel();
    outerPanel.add(panel, BorderLayout.CENTER);
    panel.setLayout(new BorderLayout());
    ButtonPanel buttonPanel = new ButtonPanel();
    panel.add(buttonPanel, BorderLayout.SOUTH);

    cardPanel = new JPanel();
    cardPanel.setLayout(new CardLayout());
    panel.add(cardPanel, BorderLayout.CENTER);
    // Each panel is added to the card layout under its tag, so CardLayout.show can switch to it by
    // a command's tag.
    for (CommandPanel cp : commandPanels)
      cardPanel.add(cp.getPanel(), cp.getTag());

    GridBagPanel gridPanel = new GridBagPanel();
    panel.add(gridPanel, BorderLayout.NORTH);

    commandSelector = commands.createSelector();
    gridPanel.addComponent(commandSelector);
    commandSelector.setToolTipText("Select Modbus command to be edited");
    // Stays disabled until update finds at least one command in the list.
    commandSelector.setEnabled(false);
    commandSelector.addValueListener(new ValueListener()
    {
      @Override
      public void valueChanged(ValueEvent event)
      {
        selectCommand();
      }
    });

    nameField = new WTextField(statusBar, "Name");
    gridPanel.addComponent(nameField);
    nameField.setToolTipText("Name for saved command");
    nameField.setMnemonic(KeyEvent.VK_N);
    nameField.setWidthChars(20);
    nameField.setVerifier(new Verifier()
    {
      @Override
      public String verify(String text, boolean complete)
      {
        // Button states are recomputed on every verify call, before the checks below, so Apply
        // tracks whether the name currently typed is usable.
        setButtonsEnabled(false, text);
        if (complete)
        {
          statusBar.clear();
          return text;
        }
        if (text.equals(""))
        {
          statusBar.showError("Name missing");
          return null;
        }
        Command found = commands.getCommand(text);
        // A name clashes only when it belongs to a different command; keeping the edited command's
        // own name is allowed.
        if (found != null && found != command)
        {
          statusBar.showError("Command '" + text + "' is already defined");
          return null;
        }
        return text;
      }
    });

    saveButton = buttonPanel.addButton("Apply", null,
      new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent event)
        {
          Event.checkIsEventDispatchThread();
          // Apply checks the panel fields, then the name field, then that the name is non-empty
          // and unused, and only then builds a named command and swaps it into the list in place
          // of the old one.
          if (command == null)
            return;
          if (!commandPanel.checkFields())
            return;
          if (!nameField.checkValue())
            return;
          String value = nameField.getValue();
          if (value.equals(""))
          {
            statusBar.showError("Name missing");
            return;
          }
          Command found = commands.getCommand(value);
          if (found != null && found != command)
          {
            statusBar.showError("Command '" + value + "' is already defined");
            return;
          }
          Command newCommand = commandPanel.createCommand(value);
          commands.replaceCommand(command, newCommand);
          // The field must now point at the new object, otherwise later identity checks and
          // valuesChanged would still compare against the replaced command.
          command = newCommand;
          statusBar.clear();
          setButtonsEnabled();
        }
      });

    copyButton = buttonPanel.addButton("Copy", null,
      new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent event)
        {
          if (command == null)
            return;
          // Copy hands the saved command, not the panel's unapplied edits, to the define card and
          // then switches to that card.
          commandDefine.setCommand(command);
          frontend.selectPanel("command.define");
        }
      });
    copyButton.setMnemonic(KeyEvent.VK_P);

    resetButton = buttonPanel.addButton("Reset", null,
      new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent event)
        {
          reset();
        }
      });
    resetButton.setMnemonic(KeyEvent.VK_R);

    sendButton = buttonPanel.addButton("Send", null,
      new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent event)
        {
          Event.checkIsEventDispatchThread();
          if (!commandPanel.checkFields())
            return;
          // Built with no name from the panel's current fields, so edits can be sent without
          // applying them; this local shadows the command field.
          Command command = commandPanel.createCommand(null);
          sendCommand(command);
        }
      });
    sendButton.setMnemonic(KeyEvent.VK_S);

    buttonPanel.addButton(getHelpAction());

    commands.addValueListener(new ValueListener()
    {
      @Override
      public void valueChanged(ValueEvent event)
      {
        update();
      }
    });

    frontend.addBackendStateListener(new BackendState.Listener()
    {
      @Override
      public void stateChanged(BackendState state)
      {
        setButtonsEnabled();
      }
    });

    ValueListener changeListener = new ValueListener()
    {
      @Override
      public void valueChanged(ValueEvent event)
      {
        statusBar.clear();
        // isChanging is passed through so that Apply and Reset turn on while an edit is still in
        // progress.
        setButtonsEnabled(event.isChanging(), nameField.getValue());
      }
    };

    for (CommandPanel cp : commandPanels)
      cp.addValueListener(changeListener);

    settings.getCommands().addListListener(new ListDataListener()
    {
      @Override
      public void intervalAdded(ListDataEvent event)
      {
      }

      @Override
      public void intervalRemoved(ListDataEvent event)
      {
      }

      @Override
      public void contentsChanged(ListDataEvent event)
      {
        // Only a contentsChanged event with a negative index0 and an index1 of 0 resets the
        // editor; for example, -1 and 0 trigger reset, while 0 and 3 are ignored.
        int index0 = event.getIndex0();
        int index1 = event.getIndex1();
        if (index0 < 0 && index1 == 0)
          reset();
      }
    });
  }

  private void selectCommand()
  {
    Command value = commandSelector.getValue();
    // Compared by identity, so re-selecting the same object leaves the panel and the name
    // untouched.
    if (value != command)
    {
      command = value;
      if (value != null)
      {
        String tag = value.getTag();
        commandPanel = panelMap.get(tag);
        ((CardLayout)cardPanel.getLayout()).show(cardPanel, tag);
      }
      // For a null selection, the previous panel stays visible and is given null, and the name is
      // cleared.
      commandPanel.setCommand(value);
      nameField.setValue(value == null ? "" : value.toString());
      update();
    }
  }

  private void reset()
  {
    if (command == null)
      return;
    // selectCommand runs first to pick up any selector change; the stored command is then reloaded
    // into the panel and the name even when the selection is unchanged, which discards unapplied
    // edits.
    selectCommand();
    commandPanel.setCommand(command);
    nameField.setValue(command.toString());
    update();
  }

  private void update()
  {
    statusBar.clear();
    if (command != null)
    {
      // The last actual result is shown only while a command is selected.
      Command.Result actualResult = command.getActualResult();
      commandPanel.setActualResults(actualResult);
    }
    commandSelector.setEnabled(commands.getSize() != 0);
    // The panel can be edited only while the selector holds a command.
    commandPanel.setEnabled(commandSelector.getValue() != null);
    setButtonsEnabled();
  }

  // implement TreeCard

  @Override
  public JComponent getPanel()
  {
    return outerPanel;
  }

  @Override
  public String getTag()
  {
    return "command.edit";
  }

  @Override
  public String getName()
  {
    return "Edit Command";
  }

  @Override
  public JButton getDefaultButton()
  {
    return saveButton;
  }

  @Override
  public Action getHelpAction()
  {
    return frontend.getHelpAction("commands#command_edit");
  }

  @Override
  public String getToolTipText()
  {
    return null;
  }

  @Override
  public void initialize()
  {
    update();
  }

  @Override
  public boolean hasUnappliedChanges()
  {
    // There are no unapplied changes when nothing is selected.
    return command != null && valuesChanged();
  }

  @Override
  public boolean hasError()
  {
    return statusBar.hasError();
  }

  private boolean valuesChanged()
  {
    if (command == null)
      return true;
    // Builds a command from the current fields and name and compares it with the saved one using
    // Command.equals, so what counts as a change depends on which fields that method compares.
    Command command = commandPanel.createCommand(nameField.getValue());
    return !this.command.equals(command);
  }

  private boolean checkFields()
  {
    Event.checkIsEventDispatchThread();
    statusBar.clear();
    return commandPanel.checkFields();
  }

  private boolean nameOk(String name)
  {
    if (name.equals(""))
      return false;
    Command found = commands.getCommand(name);
    if (found != null && found != command)
      return false;
    return true;
  }

  private void setButtonsEnabled(boolean changing, String name)
  {
    // Something is pending when a command is selected and an edit is in progress, the panel values
    // differ, or the name text differs; for example, renaming "A" to "B" with the fields unchanged
    // enables Reset, enables Apply only if "B" is unused, and disables Copy.
    boolean enabled = command != null
        && (changing || valuesChanged() || !name.equals(command.toString()));
    Gui.setEnabled(saveButton, enabled && nameOk(name));
    Gui.setEnabled(resetButton, enabled);
    // Copy is offered only when nothing is pending, so it always copies the state that is actually
    // saved.
    Gui.setEnabled(copyButton, command != null && ! enabled);
    // Send depends only on a selection and on the frontend being running and master, not on
    // whether edits are pending.
    Gui.setEnabled(sendButton, command != null && frontend.isRunning()
        && frontend.isMaster());
    fireStatusChanged();
  }

  private void setButtonsEnabled()
  {
    setButtonsEnabled(false, nameField.getValue());
  }

  private void sendCommand(final Command command)
  {
    try
    {
      ModbusClient cl = backend.getClient();
      // With no client, an error is shown and no task is queued.
      if (cl == null)
      {
        statusBar.showError("I100", "Connection closed");
        return;
      }
      statusBar.clear();
      statusBar.showMessage("Sending command ...");
      // The send happens inside a backend task; done then shows the command's actual result and
      // the client's response time, formatted by Backend.responseTimeToString.
      backend.execute(new Backend.Task()
      {
        @Override
        public void run() throws InterruptedException, IOException, ValueException
        {
          command.send(cl, settings);
        }

        @Override
        public void done()
        {
          Command.Result actualResult = command.getActualResult();
          statusBar.clear();
          commandPanel.setActualResults(actualResult);
          long responseTime = cl.getResponseTime();
          statusBar.showMessage("OK - response time "
              + Backend.responseTimeToString(responseTime));
          setButtonsEnabled();
        }

        @Override
        public void exceptionOccurred(Exception e)
        {
          statusBar.showException(e);

          // if connection lost, stop now
          if (e instanceof IOException)
            backend.stop();
        }
      });
    }
    catch (Throwable t)
    {
      // rethrow never returns normally; writing it as a throw statement tells the compiler that
      // control ends here.
      throw rethrow(t);
    }
  }

  private void fireStatusChanged()
  {
    statusListeners.fireValueChanged(this);
  }

  @Override
  public void addStatusListener(ValueListener listener)
  {
    statusListeners.addListener(listener);
  }

  @Override
  public void removeStatusListener(ValueListener listener)
  {
    statusListeners.removeListener(listener);
  }

  // Rethrows any throwable unchanged, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // The cast to T is unchecked and is erased at runtime, so the original throwable, checked or
    // not, propagates unchanged without being declared.
    throw (T)thrown;
  }
}
