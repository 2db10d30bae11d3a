/*
 * Builds and drives the desktop window of a Modbus tool. Command-line arguments set a look and
 * feel, an auto-start flag and configuration files to load. Then, from a registration callback on
 * the event thread, the code builds the settings model, the backend that talks Modbus and the
 * Swing window, in that order. Menu items and toolbar buttons share one set of Action objects, so
 * enabling or disabling an action affects every control built from it. Boolean setting variables
 * hold the poll, trace and logging switches: actions write them, and value listeners push each
 * change into the tracers and back into every toggle control. Backend state changes arrive through
 * a listener that stores the latest state, recomputes which actions are enabled and forwards the
 * state to other registered listeners.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.SimpleDialog;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.UncaughtExceptionHandler;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.registration.Registration;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

public class FrontendR implements Frontend {
	private final Product product;
	/**
	 * Set from the registration callback, and read when the Help menu is built to decide whether
	 * the registration item starts disabled.
	 */
	private boolean fullyRegistered = false;
	/**
	 * Set on the event thread by a "-auto" argument. It is cleared again if any configuration file
	 * named on the command line fails to load, so the backend only starts automatically after a
	 * clean load.
	 */
	private boolean autoStart = false;

	private WFrame mainFrame;
	private ConfigurationFile configurationFile;
	private WFileChooser traceFileChooser;
	private WFileChooser csvFileChooser;
	private SettingsDialog settingsDialog;
	private StatusBar statusBar;
	private Image iconImage;
	private RegisterTable registerTable;
	private Action exitAction;
	private Action runAction;
	/**
	 * The run toggle and its Action menu counterpart are kept so setEnabled can force their
	 * selection to match the backend's running state.
	 */
	private JToggleButton runButton;
	private JCheckBoxMenuItem runMenuItem;
	private Action traceAction;
	private Action pollAction;
	@SuppressWarnings("unused")
	private Action rawTraceAction;
	@SuppressWarnings("unused")
	private Action logReadAction;
	@SuppressWarnings("unused")
	private Action logWriteAction;
	@SuppressWarnings("unused")
	private Action loadAction;
	@SuppressWarnings("unused")
	private Action saveAction;
	@SuppressWarnings("unused")
	private Action saveTraceAction;
	@SuppressWarnings("unused")
	private Action csvSaveAction;
	@SuppressWarnings("unused")
	private Action csvLoadAction;
	@SuppressWarnings("unused")
	private Action addAction;
	@SuppressWarnings("unused")
	private Action editAction;
	@SuppressWarnings("unused")
	private Action deleteAction;
	@SuppressWarnings("unused")
	private Action deleteAllAction;
	private Action configurationAction;
	private Action commandsAction;
	private Action sendCommandAction;
	private Action useBrowserAction;
	private JPopupMenu popupMenu;
	private JMenu viewMenu;
	private Action readAction;
	private Action writeAction;
	private Action pollOnceAction;
	private Action viewTraceAction;
	private Registers registers;
	private Settings settings;
	/**
	 * Each of these variables is taken from the settings model. Listeners in setupListeners, the
	 * toolbar and the Action menu follow it, so every control and tracer bound to it changes
	 * together.
	 */
	private Variable<Boolean> traceSetting;
	private Variable<Boolean> pollSetting;
	private Variable<Boolean> rawTraceSetting;
	private Variable<Boolean> logReadSetting;
	private Variable<Boolean> logWriteSetting;
	@SuppressWarnings("unused")
	private Variable<Boolean> useBrowser;
	private WindowLogger logger;
	private Tracer masterTracer;
	private Tracer slaveTracer;
	private Tracer logTracer;
	private HelpViewer helpViewer;
	private Backend backend;
	/**
	 * Starts as a stderr reporter in topLevel, because settings are built before the status bar
	 * exists. It is switched to the status bar once the frame has been built.
	 */
	private Reporter reporter;
	/**
	 * Created in topLevel, installed on the event thread, and handed to the backend when the
	 * backend is built.
	 */
	private Thread.UncaughtExceptionHandler exceptionHandler;
	/**
	 * Latest state reported by the backend. The is... queries and setEnabled read it, and
	 * addBackendStateListener replays it to each new listener.
	 */
	private BackendState backendState = new BackendState(false, true, true,
			false);
	/**
	 * Listeners outside this class that receive every backend state change after this class has
	 * updated its own controls.
	 */
	private BackendState.Source backendListeners = new BackendState.Source();
	/**
	 * Kept as a field so the registration callback can disable it once registration succeeds.
	 */
	private JMenuItem registerMenuItem;

	/**
	 * Create Modbus GUI top level
	 * 
	 * @param prod
	 *            the product to be embodied by the GUI
	 */
	public FrontendR(Product prod) {
		// Only the product is stored here; settings, backend and GUI are all built later by
		// topLevel on the event thread.
		product = prod;
	}

	/**
	 * Build settings and the objects before the GUI and backend
	 */
	private void buildSettings() {
		// Uses whichever reporter is current; during startup that is the stderr reporter set in
		// topLevel. This must run before buildBackend and buildGui, which both read the settings
		// and the variables cached below.
		settings = new Settings(product, reporter);

		registers = settings.getRegisters();

		traceSetting = settings.getGeneral().getTraceSetting();
		pollSetting = settings.getGeneral().getPoll();
		rawTraceSetting = settings.getGeneral().getRawTraceSetting();
		logReadSetting = settings.getGeneral().getLogReadSetting();
		logWriteSetting = settings.getGeneral().getLogWriteSetting();
		useBrowser = settings.getGeneral().getUseBrowser();
	}

	/**
	 * Build GUI objects
	 */
	private void buildGui() {
		// Used only to find the window icon on the class path.
		ClassLoader loader = FrontendR.class.getClassLoader();

		mainFrame = WFrame.create(null);
		URL url = loader.getResource("image/wings.png");
		iconImage = new ImageIcon(url).getImage();
		mainFrame.setIconImage(iconImage);

		// The help viewer is created before the frame because the status bar built in buildFrame
		// takes it.
		helpViewer = new HelpViewer(mainFrame, product.getName() + " - Help",
				useBrowser);
		helpViewer.setErrorPrefix("troubleshoot#");

		logger = new WindowLogger(this);

		// All three tracers write to the same window logger. Two carry master and slave message
		// traffic and follow the trace settings; the third goes to the register model and follows
		// the read and write logging settings.
		masterTracer = new Tracer(logger);
		slaveTracer = new Tracer(logger);
		logTracer = new Tracer(logger);

		registers.setTracer(logTracer);
		// The backend already exists here, since topLevel calls buildBackend before buildGui.
		backend.setMasterTracer(masterTracer);
		backend.setSlaveTracer(slaveTracer);

		// Actions must exist before buildFrame, since the menus and toolbar are built from them.
		buildActions();
		buildFrame();

		// From here on, reports go to the status bar rather than stderr.
		reporter = statusBar;

		// Listeners are wired only after the frame is built, because setEnabled, which they call,
		// uses runButton, runMenuItem and the actions.
		setupListeners();

		traceFileChooser = new WFileChooser(mainFrame);
		csvFileChooser = new WFileChooser(mainFrame);

		// ConfigurationFile and SettingsDialog are built last. Actions reference them only when
		// fired, so they need not exist when the actions are created.
		configurationFile = new ConfigurationFile(settings, product, this);

		settingsDialog = new SettingsDialog(this, settings, backend);
	}

	/**
	 * Add a listener for backend state information
	 * 
	 * @param listener
	 */
	public void addBackendStateListener(BackendState.Listener listener) {
		backendListeners.addListener(listener);
		// The new listener is told the current state at once, so it can set itself up without
		// waiting for the next change.
		listener.stateChanged(backendState);
	}

	/**
	 * Remove a listener for backend state information
	 * 
	 * @param listener
	 */
	public void removeBackendStateListener(BackendState.Listener listener) {
		backendListeners.removeListener(listener);
	}

	/**
	 * Build the backend that comms with the modbus
	 */
	private void buildBackend() {
		backend = new Backend(this, settings, !product.hasSlaveMode(),
				exceptionHandler);
	}

	/**
	 * Return whether the backend is running
	 * 
	 * @return the state of the backend
	 */
	@Override
	public boolean isRunning() {
		// isRunning and isStopped are separate flags; setEnabled allows for states where neither
		// is true.
		return backendState.isRunning;
	}

	/**
	 * Return whether the backend is stopped
	 * 
	 * @return the state of the backend
	 */
	@Override
	public boolean isStopped() {
		return backendState.isStopped;
	}

	/**
	 * Return whether the processing needed for master mode is included
	 * 
	 * @return true if included, else false
	 */
	@Override
	public boolean isMaster() {
		return backendState.isMaster;
	}

	/**
	 * Return whether the processing needed for slave mode is included
	 * 
	 * @return true if included, else false
	 */
	@Override
	public boolean isSlave() {
		return backendState.isSlave;
	}

	/**
	 * Return the main GUI frame
	 * 
	 * @return gui frame for use in dialog boxes etc
	 */

	@Override
	public WFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * @return Product
	 */
	@Override
	public Product getProduct() {
		return product;
	}

	/**
	 * Get the viewer for help
	 * 
	 * @return the help viewer
	 */

	public HelpViewer getHelpViewer() {
		return helpViewer;
	}

	/**
	 * Get the Action to show a particular page of help
	 * 
	 * @param name
	 *            the page of help to view
	 * @return the action
	 */

	public Action getHelpAction(String name) {
		// Delegates to the help viewer, which supplies the action for the named page.
		return helpViewer.getAction(name);
	}

	/**
	 * Return the status bar used to report matters to the user
	 * 
	 * @return status bar
	 */
	@Override
	public StatusBar getStatusBar() {
		return statusBar;
	}

	/**
	 * Return the settings dialog, used to define configurations etc
	 * 
	 * @return settings dialog
	 */
	public SettingsDialog getSettingsDialog() {
		return settingsDialog;
	}

	/**
	 * Opens the settings dialog on a named panel
	 * 
	 * @param panelName
	 *            the required panel
	 */
	@Override
	public void selectPanel(String panelName) {
		// Panel names are the same strings the add, edit and command actions pass, such as
		// "register.add".
		settingsDialog.showDialog(panelName);
	}

	/**
	 * Set the state of controls and menu items according to the current
	 * backend state and register selection
	 */
	private void setEnabled() {
		Register register;
		boolean isEnabled;
		boolean isDefined;

		// A selected register enables the per-register actions; any defined register at all
		// enables the whole-table actions.
		register = registers.getSelectedRegister().getValue();
		isEnabled = (register != null);
		isDefined = (registers.getSize() != 0);

		// Selection of the run controls is only forced when the backend is definitely running or
		// stopped. In any other state the toggles keep what the user last set, and the run action
		// is disabled until the state settles.
		if (backendState.isRunning || backendState.isStopped) {
			runButton.setSelected(backendState.isRunning);
			runMenuItem.setSelected(backendState.isRunning);
		}
		runAction.setEnabled(backendState.isRunning || backendState.isStopped);
		pollAction.setEnabled(backendState.isMaster);
		// Read, write and poll once all need a running master backend. For example, a running
		// master with three registers defined but none selected enables Poll Once but not Read or
		// Write.
		readAction.setEnabled(backendState.isRunning && backendState.isMaster
				&& isEnabled);
		writeAction.setEnabled(backendState.isRunning && backendState.isMaster
				&& isEnabled);
		pollOnceAction.setEnabled(backendState.isRunning
				&& backendState.isMaster && isDefined);
		// Loading, importing, adding and deleting change the register set, so they are only
		// allowed while the backend is stopped. Editing only needs a selection.
		loadAction.setEnabled(backendState.isStopped);
		csvLoadAction.setEnabled(backendState.isStopped);
		addAction.setEnabled(backendState.isStopped);
		editAction.setEnabled(isEnabled);
		deleteAction.setEnabled(isEnabled && backendState.isStopped);
		deleteAllAction.setEnabled(isDefined && backendState.isStopped);
	}

	/**
	 * Link all the model objects and listeners together
	 */
	private void setupListeners() {
		// Each backend state change is stored, applied to this class's controls and then passed
		// on. Because of this order, outside listeners run after the controls are already updated.
		backend.addStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState state) {
				backendState = state;
				setEnabled();
				backendListeners.reportState(state);
			}
		});

		// Changing the selected register can switch read, write, edit and delete on or off.
		registers.getSelectedRegister().addValueListener(
				new ValueListener<Register>() {
					@Override
					public void valueChanged(ValueEvent<Register> event) {
						setEnabled();
					}
				});

		// The trace setting drives the master and slave tracers together; raw trace below does the
		// same.
		traceSetting.addValueListener(new ValueListener<Boolean>() {
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				masterTracer.setTraceEnabled(traceSetting.getValue());
				slaveTracer.setTraceEnabled(traceSetting.getValue());
			}
		});

		rawTraceSetting.addValueListener(new ValueListener<Boolean>() {
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				masterTracer.setRawTraceEnabled(rawTraceSetting.getValue());
				slaveTracer.setRawTraceEnabled(rawTraceSetting.getValue());
			}
		});

		// The logging settings go only to the tracer held by the register model.
		logReadSetting.addValueListener(new ValueListener<Boolean>() {
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				logTracer.setLogReadEnabled(logReadSetting.getValue());
			}
		});

		logWriteSetting.addValueListener(new ValueListener<Boolean>() {
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				logTracer.setLogWriteEnabled(logWriteSetting.getValue());
			}
		});

		// The mode setting is passed to the backend only when the product supports slave mode.
		if (product.hasSlaveMode()) {
			final Variable<Backend.Mode> mode = settings.getGeneral().getMode();
			mode.addValueListener(new ValueListener<Backend.Mode>() {
				@Override
				public void valueChanged(ValueEvent<Backend.Mode> event) {
					backend.setMode(mode.getValue());
				}
			});
		}

		// Each change to the big-value settings pushes their current flags into the register
		// model.
		final BigValueSettings bigValue = settings.getBigValue();
		bigValue.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				registers.setBigValueFlags(bigValue.getValue());
			}
		});
	}

	/**
	 * Build the actions used for menus, buttons etc
	 */
	private void buildActions() {
		exitAction = new AbstractAction("Exit") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Stops the backend before exiting, the same sequence the window-close handler
				// uses.
				backend.stop();
				System.exit(0);
			}
		};
		exitAction.putValue(Action.SHORT_DESCRIPTION, "Exit from program");
		exitAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('X'));
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Q,
				InputEvent.CTRL_MASK);
		exitAction.putValue(Action.ACCELERATOR_KEY, keyStroke);

		runAction = new AbstractAction("Run") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The source may be the toolbar toggle or the Action menu check box; either has
				// already flipped its selection by the time this runs.
				AbstractButton button = (AbstractButton) event.getSource();

				if (button.isSelected()) {
					// When startBackend refuses, the control is put back to unselected, because
					// the backend was never asked to start.
					if (!startBackend())
						button.setSelected(false);
				} else
					backend.stop();
			}
		};
		runAction.putValue(Action.SHORT_DESCRIPTION, "Connect to slave");

		// With slave mode, the run tooltip follows the mode setting. It changes only when the mode
		// changes, not from the mode current at build time.
		if (product.hasSlaveMode()) {
			settings.getGeneral().getMode()
					.addValueListener(new ValueListener<Backend.Mode>() {
						@Override
						public void valueChanged(ValueEvent<Backend.Mode> event) {
							String desc;

							switch (settings.getGeneral().getMode().getValue()) {
							case master:
								desc = "Connect to slave";
								break;

							case slave:
								desc = "Accept requests from masters";
								break;

							case monitor:
								desc = "Connect to slave and accept requests from masters";
								break;

							// Any mode not listed above falls back to the master wording.
							default:
								desc = "Connect to slave";
								break;
							}
							runAction
									.putValue(Action.SHORT_DESCRIPTION, desc);
						}
					});
		}

		pollAction = new AbstractAction("Poll") {
			@Override
			public void actionPerformed(ActionEvent event) {
				AbstractButton button = (AbstractButton) event.getSource();
				// The poll, trace, raw trace, log and browser actions only write their setting.
				// The setting's listeners then update the tracers and every control bound to it.
				pollSetting.setValue(button.isSelected());
			}
		};
		pollAction.putValue(Action.SHORT_DESCRIPTION,
				"Enable automatic polling of all registers");

		traceAction = new AbstractAction("Trace") {
			@Override
			public void actionPerformed(ActionEvent event) {
				AbstractButton button = (AbstractButton) event.getSource();
				traceSetting.setValue(button.isSelected());
			}
		};
		traceAction.putValue(Action.SHORT_DESCRIPTION,
				"Enable tracing of Modbus messages");

		rawTraceAction = new AbstractAction("Raw Trace") {
			@Override
			public void actionPerformed(ActionEvent event) {
				AbstractButton button = (AbstractButton) event.getSource();
				rawTraceSetting.setValue(button.isSelected());
			}
		};
		rawTraceAction.putValue(Action.SHORT_DESCRIPTION,
				"Enable raw tracing of sent and received data");

		logReadAction = new AbstractAction("Log Reads") {
			@Override
			public void actionPerformed(ActionEvent event) {
				AbstractButton button = (AbstractButton) event.getSource();
				logReadSetting.setValue(button.isSelected());
			}
		};
		logReadAction.putValue(Action.SHORT_DESCRIPTION,
				"Enable logging of register reads");

		logWriteAction = new AbstractAction("Log Writes") {
			@Override
			public void actionPerformed(ActionEvent event) {
				AbstractButton button = (AbstractButton) event.getSource();
				logWriteSetting.setValue(button.isSelected());
			}
		};
		logWriteAction.putValue(Action.SHORT_DESCRIPTION,
				"Enable logging of register writes");

		useBrowserAction = new AbstractAction("Use Browser") {
			@Override
			public void actionPerformed(ActionEvent event) {
				AbstractButton button = (AbstractButton) event.getSource();
				useBrowser.setValue(button.isSelected());
			}
		};
		useBrowserAction.putValue(Action.SHORT_DESCRIPTION,
				"Use browser for viewing help");

		loadAction = new AbstractAction("Load Configuration...") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Any pending table edit is cancelled rather than committed before a configuration
				// is loaded.
				registerTable.cancelEditing();
				configurationFile.loadConfiguration();
			}
		};
		loadAction.putValue(Action.SHORT_DESCRIPTION,
				"Load configuration from file");
		loadAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('L'));
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_L,
				InputEvent.CTRL_MASK);
		loadAction.putValue(Action.ACCELERATOR_KEY, keyStroke);

		saveAction = new AbstractAction("Save Configuration...") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Save goes ahead only if the pending table edit can be committed, so the saved
				// file includes it.
				if (!registerTable.stopEditing())
					return;
				configurationFile.saveConfiguration();
			}
		};
		saveAction.putValue(Action.SHORT_DESCRIPTION,
				"Save configuration to file");
		saveAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('S'));
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S,
				InputEvent.CTRL_MASK);
		saveAction.putValue(Action.ACCELERATOR_KEY, keyStroke);

		saveTraceAction = new AbstractAction("Save Trace...") {
			@Override
			public void actionPerformed(ActionEvent event) {
				saveTrace();
			}
		};
		saveTraceAction.putValue(Action.SHORT_DESCRIPTION, "Save trace to file");
		saveTraceAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('T'));

		csvLoadAction = new AbstractAction("Import Registers...") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// As with loading, a pending table edit is cancelled before registers are
				// imported.
				registerTable.cancelEditing();
				csvLoad();
			}
		};
		csvLoadAction.putValue(Action.SHORT_DESCRIPTION,
				"Import registers from CSV file");
		csvLoadAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('I'));

		csvSaveAction = new AbstractAction("Export Registers...") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Export needs any pending edit committed first, or it does nothing.
				if (!registerTable.stopEditing()) {
					return;
				}
				csvSave();
			}
		};
		csvSaveAction.putValue(Action.SHORT_DESCRIPTION,
				"Export registers to CSV file");
		csvSaveAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('E'));

		configurationAction = new AbstractAction("Configuration") {
			@Override
			public void actionPerformed(ActionEvent event) {
				settingsDialog.showDialog();
			}
		};
		configurationAction.putValue(Action.SHORT_DESCRIPTION,
				"Open configuration window");
		configurationAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('C'));
		// F7 with no modifier opens the dialog.
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
		configurationAction.putValue(Action.ACCELERATOR_KEY, keyStroke);

		addAction = new AbstractAction("Add Register(s)...") {
			@Override
			public void actionPerformed(ActionEvent event) {
				settingsDialog.showDialog("register.add");
			}
		};
		addAction.putValue(Action.SHORT_DESCRIPTION, "Add register definitions");
		addAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('R'));

		editAction = new AbstractAction("Edit Register...") {
			@Override
			public void actionPerformed(ActionEvent event) {
				settingsDialog.showDialog("register.edit");
			}
		};
		editAction.putValue(Action.SHORT_DESCRIPTION,
				"Edit register definition");
		editAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('E'));

		deleteAction = new AbstractAction("Delete Register(s)") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Deleting takes two steps. This action only shows a warning on the status bar
				// with Delete and Cancel choices, and the nested action does the deletion.
				Action doAction = new AbstractAction("Delete") {
					@SuppressWarnings("synthetic-access")
					@Override
					public void actionPerformed(ActionEvent event) {
						statusBar.clear("1");
						// The table deletes its selected rows and reports through the status bar
						// passed in.
						registerTable.deleteSelectedRegisters(statusBar);
					}
				};
				doAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('D'));

				statusBar.clear();
				statusBar.showWarning("Delete selected registers?", doAction,
						statusBar.getCancelAction());
			}
		};
		deleteAction.putValue(Action.SHORT_DESCRIPTION,
				"Delete selected register definitions");
		deleteAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('D'));

		deleteAllAction = new AbstractAction("Delete All Registers") {
			@Override
			public void actionPerformed(ActionEvent event) {
				Action doAction = new AbstractAction("Delete") {
					@SuppressWarnings("synthetic-access")
					@Override
					public void actionPerformed(ActionEvent event) {
						statusBar.clear("2");
						// Removes every register definition from the model, not just the
						// selection.
						registers.deleteAll();
					}
				};
				doAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('D'));

				statusBar.clear();
				statusBar.showWarning("Delete ALL registers?", doAction,
						statusBar.getCancelAction());
			}
		};
		deleteAllAction.putValue(Action.SHORT_DESCRIPTION,
				"Delete all register definitions");
		deleteAllAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf('A'));

		commandsAction = new AbstractAction("Commands") {
			@Override
			public void actionPerformed(ActionEvent event) {
				settingsDialog.showDialog("command.table");
			}
		};
		commandsAction.putValue(Action.SHORT_DESCRIPTION,
				"Defined Modbus commands");

		sendCommandAction = new AbstractAction("Send Command") {
			@Override
			public void actionPerformed(ActionEvent event) {
				settingsDialog.showDialog("command.define");
			}
		};
		sendCommandAction.putValue(Action.SHORT_DESCRIPTION,
				"Define/Send Modbus commands");

		viewTraceAction = new AbstractAction("Trace") {
			@Override
			public void actionPerformed(ActionEvent event) {
				logger.showDialog();
			}
		};
		viewTraceAction.putValue(Action.SHORT_DESCRIPTION, "Display trace window");

		readAction = new AbstractAction("Read") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Commits any table edit first so a value typed into the table is used; aborts if
				// the edit can't be committed.
				if (!registerTable.stopEditing()) {
					return;
				}
				Register register = registers.getSelectedRegister().getValue();
				// Guards against the selection having cleared after the action was enabled.
				if (register != null)
					backend.read(register.getAddress());
			}
		};
		readAction.putValue(Action.SHORT_DESCRIPTION, "Read selected register");
		// Disabled until setEnabled finds a running master backend and a selected register.
		readAction.setEnabled(false);

		writeAction = new AbstractAction("Write") {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!registerTable.stopEditing()) {
					return;
				}
				Register register = registers.getSelectedRegister().getValue();
				if (register != null)
					backend.write(register.getAddress());
			}
		};
		writeAction.putValue(Action.SHORT_DESCRIPTION,
				"Write selected register");
		writeAction.setEnabled(false);

		pollOnceAction = new AbstractAction("Poll Once") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Polls through the backend without committing table edits first, unlike Read and
				// Write.
				backend.doPoll();
			}
		};
		pollOnceAction.putValue(Action.SHORT_DESCRIPTION,
				"Poll all registers once");
		pollOnceAction.setEnabled(false);
	}

	/**
	 * Load register definitions from a CSV (Comma Separated Values) file. Note
	 * the configuration is checked for consistency.
	 */
	private void csvLoad() {
		statusBar.clear("3");
		final File file = csvFileChooser.chooseLoadFile(product.getName()
				+ ": Import Registers", "Import",
				"Import Registers from selected file");
		// A null file means the user chose nothing, and nothing changes.
		if (file != null) {
			statusBar.clear();
			statusBar.showMessage("Importing registers ...");
			// Deferring the import to a later event lets the current event finish, so the progress
			// message can be shown before the import runs.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The wait cursor is reset in finally, so an unexpected exception during
					// import can't leave it in place.
					mainFrame.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try {
						if (loadAndCheckCsvFile(file))
							statusBar.showMessage("Done");
					} finally {
						mainFrame.setCursor(Cursor.getDefaultCursor());
					}
				}
			});
		}
	}

	/**
	 * Restore register definitions from a backup file.
	 * 
	 * @param backup
	 *            the backup file - may be null
	 */
	private void csvRestore(File backup) {
		if (backup != null) {
			registers.deleteAll();
			try {
				csvLoadFile(backup);
			} catch (Exception e) {
				// Problem shouldn't happen, but if it does there's nothing
				// else that can be done.
			}
		}
	}

	/**
	 * Backup the current configuration, load a register definitions from CSV
	 * file and check the configuration. If problems are detected the
	 * configuration is restored from backup.
	 * 
	 * @param file
	 *            the file to be loaded
	 * @return true if successful, else false
	 */
	private boolean loadAndCheckCsvFile(File file) {
		boolean ok;
		File backup;

		// The configuration is backed up before the import, so a bad file or an inconsistent
		// result can be rolled back.
		backup = configurationFile.backupConfiguration();
		try {
			csvLoadFile(file);
			// checkModel validates the register set as it stands after loading. A ValueException
			// here restores the backup just like a parse error in the file does.
			registers.checkModel();
			ok = true;
		} catch (ValueException e) {
			configurationFile.restoreConfiguration(backup);
			statusBar.showError("Can't import from " + file.getPath() + "\n"
					+ e.getMessage());
			ok = false;
        } catch (IOException e) {
			configurationFile.restoreConfiguration(backup);
			statusBar.showError("Can't import registers\n"
					+ Exceptions.getMessage(e));
			ok = false;
		} finally {
			// The backup file is removed on every exit path, whether the import succeeded or not.
			if (backup != null)
				backup.delete();
		}
		return (ok);
	}

	/**
	 * Read and build register definitions from CSV file
	 * 
	 * @param file
	 *            CSV file
	 * @throws ValueException
	 *             for errors in the register definitions
	 * @throws IOException
	 *             for file problems
	 */
	private void csvLoadFile(File file) throws ValueException, IOException {
		BufferedReader stream = null;

		try {
			// The file is read as UTF-8 whatever the platform default is. Close errors are ignored
			// so they can't hide the outcome of the load.
			stream = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "UTF-8"));
			registers.csvLoad(stream);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// No action
				}
			}
		}
	}

	/**
	 * Write register definitions to a CSV (Comma Separated Values) file
	 */
	@SuppressWarnings("unused")
	private void csvSave() {
		statusBar.clear("4");
		final File file = csvFileChooser.chooseSaveFile(product.getName()
				+ ": Export Registers", "Export",
				"Export registers to selected file");
		if (file != null) {
			statusBar.clear();
			statusBar.showMessage("Exporting registers ...");
			// Export uses the same deferral and wait-cursor handling as import.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					mainFrame.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try {
						if (csvSaveToFile(file))
							statusBar.showMessage("Done");
					} finally {
						mainFrame.setCursor(Cursor.getDefaultCursor());
					}
				}
			});
		}
	}

	/**
	 * Write registers definitions to a CSV (Comma Separated Values) file.
	 * 
	 * @param file
	 *            name of file to save to
	 * @return true if successful, else false
	 */
	private boolean csvSaveToFile(File file) {
		BufferedWriter stream = null;
		boolean ok;

		try {
			// Written as UTF-8 whatever the platform default is.
			stream = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			// ok is set only once csvSave returns and the stream is closed, so a failure to flush
			// buffered data is reported.
			registers.csvSave(stream);
			stream.close();
			ok = true;
		} catch (IOException e) {
			statusBar.showError("Can't export registers\n"
					+ Exceptions.getMessage(e));
			ok = false;
		} finally {
			// This close only matters if an exception came before the explicit close; closing an
			// already closed writer again has no effect.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// No action
				}
			}
		}
		return (ok);
	}

	/**
	 * Write trace messages to user selected file.
	 */
	@Override
	public void saveTrace() {
		// Unlike CSV import and export, the trace is written at once within the current event.
		statusBar.clear("5");
		File file = traceFileChooser.chooseSaveFile(product.getName()
				+ ": Save Trace", "Save", "Save trace to selected file");

		if (file != null) {
			statusBar.clear();
			statusBar.showMessage("Saving trace ...");
			saveTraceToFile(file);
		}
	}

	/**
	 * Save the trace to a specified file.
	 * 
	 * @param file
	 *            name of file to save to
	 * @return true if file saved successfully, else false
	 */
	private boolean saveTraceToFile(File file) {
		BufferedWriter stream = null;
		boolean ok = false;

		try {
			stream = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			// The logger writes its collected trace messages into the stream.
			logger.save(stream);
			stream.close();
			statusBar.showMessage("Done");
			ok = true;
		} catch (IOException e) {
			statusBar.showError("Can't save trace\n" + Exceptions.getMessage(e));
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// No action
				}
			}
		}
		return (ok);
	}

	/**
	 * Build main GUI frame.
	 */
	private void buildFrame() {
		mainFrame.setTitle(product.getName() + " - "
				+ product.getDescription() + " - Norrotec");

		Container contentPane = mainFrame.getContentPane();

		// Menus are built before the register table because the table takes the popup menu. The
		// table then adds column menus to both the popup and the View menu.
		buildMenus();
		contentPane.add(buildToolBar(), BorderLayout.NORTH);

		statusBar = new StatusBar("main", helpViewer);
		contentPane.add(statusBar, BorderLayout.SOUTH);
		registerTable = new RegisterTable(this, statusBar, registers,
				settings.getColumnVisible(), popupMenu);
		popupMenu.add(registerTable.buildColumnMenu("View Columns",
				KeyEvent.VK_V));
		viewMenu.add(registerTable
				.buildColumnMenu("Columns", KeyEvent.VK_C));
		contentPane.add(registerTable.getComponent(), BorderLayout.CENTER);

		// Closing the window does nothing by itself; the listener below stops the backend and
		// exits the JVM.
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void windowClosing(WindowEvent event) {
				backend.stop();
				System.exit(0);
			}
		});

		// pack sizes the frame from its contents. The frame is centred only when the platform
		// isn't choosing its location, which topLevel requests through a system property.
		mainFrame.pack();
		if (!mainFrame.isLocationByPlatform())
			mainFrame.setLocationRelativeTo(null);
	}

	/**
	 * Build the tool bar used in the main window
	 * 
	 * @return the tool bar
	 */
	private JToolBar buildToolBar() {
		final JToolBar bar = new JToolBar();
		runButton = new JToggleButton(runAction);
		// Toolbar buttons are not focusable, so clicking them leaves keyboard focus where it was,
		// such as in the register table.
		runButton.setFocusable(false);
		bar.add(runButton);
		final JToggleButton poll = new JToggleButton(pollAction);
		poll.setFocusable(false);
		// Keeps the poll toggle in step when the setting is changed elsewhere, such as from the
		// Action menu.
		pollSetting.addValueListener(new ValueListener<Boolean>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				poll.setSelected(pollSetting.getValue());
			}
		});
		bar.add(poll);
		final JToggleButton trace = new JToggleButton(traceAction);
		trace.setFocusable(false);
		traceSetting.addValueListener(new ValueListener<Boolean>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				trace.setSelected(traceSetting.getValue());
			}
		});
		bar.add(trace);
		bar.addSeparator();
		// The Read, Write and Poll Once buttons follow their actions' enabled state as set by
		// setEnabled.
		JButton readButton = new JButton(readAction);
		readButton.setFocusable(false);
		bar.add(readButton);
		JButton writeButton = new JButton(writeAction);
		writeButton.setFocusable(false);
		bar.add(writeButton);
		final JButton pollOnce = new JButton(pollOnceAction);
		pollOnce.setFocusable(false);
		bar.add(pollOnce);

		return (bar);
	}

	/**
	 * Build the file menu for the main menu bar.
	 * 
	 * @return file menu
	 */
	private JMenu buildFileMenu() {
		JMenu menu;

		menu = new JMenu("File");
		menu.setMnemonic('F');
		menu.add(loadAction);
		menu.add(saveAction);
		menu.add(csvLoadAction);
		menu.add(csvSaveAction);
		menu.add(saveTraceAction);
		menu.add(exitAction);
		return (menu);
	}

	/**
	 * Build register popup menu
	 * 
	 * @return popup menu
	 */
	private JPopupMenu buildPopupMenu() {
		JPopupMenu menu;

		// The same actions also appear in the Edit menu, so both menus enable and disable
		// together.
		menu = new JPopupMenu();
		menu.add(addAction);
		menu.add(editAction);
		menu.add(deleteAction);
		menu.add(deleteAllAction);
		return (menu);
	}

	/**
	 * Build view menu
	 */
	private JMenu buildViewMenu() {
		JMenu menu;

		menu = new JMenu("View");
		menu.setMnemonic(KeyEvent.VK_V);
		JMenuItem viewTraceItem=new JMenuItem(viewTraceAction);
		viewTraceItem.setMnemonic(KeyEvent.VK_T);
		menu.add(viewTraceItem);
		JCheckBoxMenuItem toolTips = new JCheckBoxMenuItem(Gui.toolTipsAction);
		toolTips.setSelected(true);
		toolTips.setMnemonic(KeyEvent.VK_L);
		toolTips.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
				InputEvent.SHIFT_MASK));
		// The check box model reads and writes the global tooltip manager, so its tick reflects
		// the shared tooltip state rather than a flag stored in the item.
		toolTips.setModel(new DefaultButtonModel() {
			@Override
			public boolean isSelected() {
				return ToolTipManager.sharedInstance().isEnabled();
			}

			@Override
			public void setSelected(boolean selected) {
				ToolTipManager.sharedInstance().setEnabled(selected);
			}
		});
		menu.add(toolTips);

		final JCheckBoxMenuItem browser = new JCheckBoxMenuItem(useBrowserAction);
		// The initial tick comes from the setting, and the listener keeps it in step after that.
		browser.setSelected(useBrowser.getValue());
		useBrowser.addValueListener(new ValueListener<Boolean>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				browser.setSelected(useBrowser.getValue());
			}
		});
		menu.add(browser);

		return (menu);
	}
	
	/**
	 * Build edit menu
	 * 
	 * @return edit menu
	 */
	private JMenu buildEditMenu() {
		JMenu menu;

		menu = new JMenu("Edit");
		menu.setMnemonic('E');
		menu.add(configurationAction);
		menu.addSeparator();
		menu.add(addAction);
		menu.add(editAction);
		menu.add(deleteAction);
		menu.add(deleteAllAction);
		menu.addSeparator();
		JMenuItem commandsItem=new JMenuItem(commandsAction);
		commandsItem.setMnemonic(KeyEvent.VK_M);
		menu.add(commandsItem);
		return (menu);
	}

	/**
	 * Build action menu
	 * 
	 * @return action menu
	 */
	private JMenu buildActionMenu() {
		JMenu menu;

		menu = new JMenu("Action");
		menu.setMnemonic('A');

		// Stored in a field so setEnabled can set its selection from the backend state, as it does
		// for runButton.
		runMenuItem = new JCheckBoxMenuItem(runAction);
		runMenuItem.setMnemonic('R');
		runMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
				InputEvent.CTRL_MASK));
		menu.add(runMenuItem);

		menu.addSeparator();

		final JCheckBoxMenuItem poll = new JCheckBoxMenuItem(pollAction);
		// Each check box mirrors its setting through a listener, so the toolbar toggle and the
		// menu item for poll and trace always agree.
		pollSetting.addValueListener(new ValueListener<Boolean>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				poll.setSelected(pollSetting.getValue());
			}
		});
		poll.setMnemonic('P');
		poll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				InputEvent.CTRL_MASK));
		menu.add(poll);

		final JCheckBoxMenuItem trace = new JCheckBoxMenuItem(traceAction);
		traceSetting.addValueListener(new ValueListener<Boolean>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				trace.setSelected(traceSetting.getValue());
			}
		});
		trace.setMnemonic('T');
		trace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
				InputEvent.CTRL_MASK));
		menu.add(trace);

		final JCheckBoxMenuItem raw_trace = new JCheckBoxMenuItem(
				rawTraceAction);
		rawTraceSetting.addValueListener(new ValueListener<Boolean>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				raw_trace.setSelected(rawTraceSetting.getValue());
			}
		});
		menu.add(raw_trace);

		final JCheckBoxMenuItem log_read = new JCheckBoxMenuItem(logReadAction);
		logReadSetting.addValueListener(new ValueListener<Boolean>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				log_read.setSelected(logReadSetting.getValue());
			}
		});
		menu.add(log_read);

		final JCheckBoxMenuItem log_write = new JCheckBoxMenuItem(logWriteAction);
		logWriteSetting.addValueListener(new ValueListener<Boolean>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ValueEvent<Boolean> event) {
				log_write.setSelected(logWriteSetting.getValue());
			}
		});
		menu.add(log_write);

		menu.addSeparator();

		// These items share their actions with the toolbar buttons, so both follow the same
		// enabled state.
		menu.add(new JMenuItem(readAction));
		menu.add(new JMenuItem(writeAction));
		menu.add(new JMenuItem(pollOnceAction));

		menu.addSeparator();

		JMenuItem sendCommandItem=new JMenuItem(sendCommandAction);
		sendCommandItem.setMnemonic(KeyEvent.VK_C);
		menu.add(sendCommandItem);

		return (menu);
	}

	/**
	 * Build help menu
	 * 
	 * @return help menu
	 */
	private JMenu buildHelpMenu() {
		JMenu menu;

		menu = new JMenu("Help");
		menu.setMnemonic('H');

		Action manualAction = new AbstractAction("Manual") {
			@Override
			public void actionPerformed(ActionEvent event) {
				helpViewer.view("manual");
			}
		};
		JMenuItem manualItem = new JMenuItem(manualAction);
		manualItem.setMnemonic(KeyEvent.VK_M);
		// Binds the manual page's help action to the frame's root pane as a keyboard shortcut.
		Gui.addHelpShortCut(mainFrame.getRootPane(), helpViewer.getAction("manual"));
		menu.add(manualItem);

		Action troubleshootingAction = new AbstractAction("Troubleshooting") {
			@Override
			public void actionPerformed(ActionEvent event) {
				helpViewer.view("troubleshoot");
			}
		};
		JMenuItem troubleshootingItem = new JMenuItem(troubleshootingAction);
		troubleshootingItem.setMnemonic(KeyEvent.VK_T);
		menu.add(troubleshootingItem);

		Action registerAction = new AbstractAction("Register...") {
			@SuppressWarnings("synthetic-access")
			@Override
			public void actionPerformed(ActionEvent event) {
				// On success fullyRegistered is set and the item is disabled. A failed attempt
				// leaves the item enabled so it can be tried again.
				Registration.showDialog(product.getCode(),
						product.getVersion(), product.getName(),
						new Registration.Callback() {
							@Override
							public void registered(boolean ok) {
								fullyRegistered = ok;
								if (ok)
									registerMenuItem.setEnabled(false);
							}
						});
			}
		};
		registerMenuItem = new JMenuItem(registerAction);
		// fullyRegistered was already set by the startup registration check before the GUI was
		// built, so an already registered product starts with this item disabled.
		if (fullyRegistered)
			registerMenuItem.setEnabled(false);
		registerMenuItem.setMnemonic('R');
		menu.add(registerMenuItem);
		Action aboutAction = new AbstractAction("About") {
			@Override
			public void actionPerformed(ActionEvent event) {
				SimpleDialog dialog;

				// A new About dialog is created each time the item is chosen.
				dialog = About.createDialog(FrontendR.this);
				dialog.showDialog();
			}
		};
		JMenuItem aboutItem = new JMenuItem(aboutAction);
		aboutItem.setMnemonic(KeyEvent.VK_A);
		menu.add(aboutItem);

		return (menu);
	}

	/**
	 * Build the menu bar at the top of the main screen.
	 */
	private void buildMenus() {
		JMenuBar menuBar = new JMenuBar();
		mainFrame.setJMenuBar(menuBar);

		menuBar.add(buildFileMenu());
		menuBar.add(buildEditMenu());
		viewMenu = buildViewMenu();
		menuBar.add(viewMenu);
		menuBar.add(buildActionMenu());
		menuBar.add(buildHelpMenu());
		// The popup is kept in a field so buildFrame can hand it to the register table.
		popupMenu = buildPopupMenu();
	}

	/**
	 * Validates the register list and starts the backend.
	 * 
	 * @return true if the backend is started successfully, false otherwise
	 */
	private boolean startBackend() {
		statusBar.clear("6");
		// Commits any table edit first so the model checked below includes it.
		if (!registerTable.stopEditing()) {
			return (false);
		}
		try {
			// The register model must be consistent before the backend starts. Errors are reported
			// with the exception's help id and message.
			registers.checkModel();
		} catch (ValueException e) {
			statusBar.showError(e.getHelpId(),
					"Inconsistent register settings\n" + e.getMessage());
            return (false);
		}
		// True means only that a start was requested; whether the backend runs is reported later
		// through the state listener.
		backend.start();
		return (true);
	}

	/**
	 * Loads the configuration files named in the arguments and checks their
	 * consistency. Arguments starting with "-" are skipped. Stops at the
	 * first file that fails to load.
	 * 
	 * @param fileNames
	 *            the program arguments
	 * @return true if files ok, else false
	 */
	@SuppressWarnings("synthetic-access")
	private boolean loadFiles(String[] fileNames) {
		boolean ok = true;
		for (String fileName : fileNames) {
			// Options such as "-auto" and "-laf=..." are skipped, and every other argument is a
			// configuration file. For {"-auto", "a.cfg", "b.cfg"}, a.cfg and then b.cfg are
			// loaded; if a.cfg fails, b.cfg is never tried and false is returned.
			if (!fileName.startsWith("-")) {
				File file;
				File canonical;

				file = new File(fileName);
				try {
					// Relative names are resolved against the current directory. If resolving
					// fails, the error is shown and loading stops.
					canonical = file.getCanonicalFile();
				} catch (IOException e) {
					statusBar.showError("Can't load configuration\n"
							+ Exceptions.getMessage(e));
					ok = false;
					break;
				}
				// Files loaded before a failing one stay loaded.
				if (!configurationFile.loadAndCheckConfigurationFile(canonical)) {
					ok = false;
					break;
				}
			}
		}
		return (ok);
	}

	/**
	 * Attempt to set the look and feel
	 * 
	 * @param arg
	 *            name of look and feel, may be null
	 */
	private void setLookAndFeel(String arg) {
		String lookAndFeel;

		try {
			// A null argument and any unrecognised name both select the system look and feel.
			// "default" leaves lookAndFeel null, so the current look and feel is kept.
			lookAndFeel = null;
			if (arg == null)
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			else if (arg.equals("metal"))
				lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
			else if (arg.equals("system"))
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			else if (arg.equals("gtk"))
				lookAndFeel = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
			else if (arg.equals("windows"))
				lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			else if (arg.equals("nimbus"))
				lookAndFeel = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
			else if (arg.equals("default"))
				;
			else
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			// Any failure, such as a named class not existing on this platform, is ignored and the
			// current look and feel stays.
			if (lookAndFeel != null)
				UIManager.setLookAndFeel(lookAndFeel);
		} catch (Exception e) {
			// Ignore
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void topLevel(final String[] args) {
		// Set before any window is created, so the frame built later lets the platform place it.
		System.setProperty("java.awt.Window.locationByPlatform", "true");
		// Settings are built before the status bar exists, so early reports go to stderr.
		reporter = new StderrReporter();
		exceptionHandler = new UncaughtExceptionHandler(product.getName());
		// All argument handling and GUI building run on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {				
			@Override
			public void run() {
				String lnf = null;
				// The handler is installed on the event thread itself.
				Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
				for (String arg : args) {
					if (arg.startsWith("-laf=")) {
						// "-laf=" is five characters, so "-laf=nimbus" yields "nimbus".
						lnf = arg.substring(5);
					} else if (arg.equals("-auto"))
						autoStart = true;
				}
			
				// The look and feel is set before any component is created, so every component
				// uses it.
				setLookAndFeel(lnf);
				Gui.setAppClassName(product.getName());
				Registration.check(product.getCode(),
						product.getVersion(), product.getName(),
						new Registration.Callback() {
							@Override
							public void registered(boolean ok) {
								fullyRegistered = ok;
								// Order matters: settings feed the backend, and buildGui needs
								// both the registers and the backend.
								buildSettings();
								buildBackend();
								buildGui();
								// The frame is shown before the command-line files are loaded, and
								// their load errors are reported on its status bar.
								mainFrame.setVisible(true);
								if (!loadFiles(args))
									autoStart = false;
								// Calls the backend directly rather than startBackend, so the
								// register check is not repeated; each file was already checked by
								// loadAndCheckConfigurationFile.
								if (autoStart)
									backend.start();
							}
					});
			}
		});
	};
}
