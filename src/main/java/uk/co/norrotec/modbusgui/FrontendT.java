/*
 * Builds and runs the Swing main window of a Modbus tool, wiring a backend to menus, a toolbar, a
 * status bar and a tree of settings and command panels. topLevel parses the arguments on the event
 * thread and checks registration, and the registration callback then builds the settings, the
 * backend and the GUI in that order. It shows the frame, loads any configuration files named on
 * the command line and, with -auto, starts the backend. Backend state changes come through one
 * listener that caches the state, updates the Run controls and forwards the state to listeners
 * added through addBackendStateListener. The trace, raw-trace and use-browser settings are shared
 * Variables: each control writes its variable, and value listeners push the new value to the
 * tracer and the other controls.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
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
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TextCard;
import uk.co.norrotec.gui.TreePanel;
import uk.co.norrotec.gui.TreePanel.Pane;
import uk.co.norrotec.gui.UncaughtExceptionHandler;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.registration.Registration;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.util.Variable;

/**
 * The Frontend class implements the GUI for a backend. It contains the main
 * entry point for the Swing event handling.
 */
public class FrontendT implements Frontend {
    /**
     * Supplies the name, description, code, version and slave-mode flag used for titles,
     * registration, help and backend setup.
     */
    private final Product product;
    /**
     * Set by both registration callbacks; if it is already true when the Help menu is built, the
     * Register item starts disabled.
     */
    private boolean fullyRegistered = false;
    /**
     * Set by the -auto argument and cleared again if loading a command-line configuration file
     * fails.
     */
    private boolean autoTest = false;
    /**
     * Guards the automatic test so the command table sends all commands only on the first running
     * state, not on every later one.
     */
    private boolean autoTesting = false;
    private WFrame mainFrame;
    private ConfigurationFile configurationFile;
    private WFileChooser traceFileChooser;
    private StatusBar statusBar;
    private Image iconImage;
    private TreePanel treePanel;
    private CommandTable commandTable;

    private Action exitAction;
    private Action runAction;
    private JToggleButton runButton;
    private JCheckBoxMenuItem runMenuItem;
    private Action traceAction;
    private Action rawTraceAction;
    private Action loadAction;
    private Action saveAction;
    private Action saveTraceAction;
    private Action useBrowserAction;
    private JMenu viewMenu;
    private Action viewTraceAction;

    private Settings settings;
    private Variable<Boolean> traceSetting;
    private Variable<Boolean> rawTraceSetting;
    private Variable<Boolean> useBrowser;

    private WindowLogger logger;
    private Tracer tracer;
    private HelpViewer helpViewer;
    private Backend backend;
    private Reporter reporter;
    private Thread.UncaughtExceptionHandler exceptionHandler;
    /**
     * Cached state until the backend reports its first change; the is* query methods and
     * setEnabled read only this copy.
     */
    private BackendState backendState = new BackendState(false, true, true,
            false);
    /**
     * Listeners from other components, each fed every state the backend reports after the cached
     * field is updated.
     */
    private BackendState.Source backendListeners = new BackendState.Source();
    /**
     * Kept as a field so the Register dialog's callback can disable it after a successful
     * registration.
     */
    private JMenuItem registerMenuItem;

    /**
     * Only stores the product; settings, backend and GUI are built later by topLevel, so the
     * getters return null until then.
     */
    public FrontendT(Product product) {
        this.product = product;
    }

    /**
     * Must run before buildBackend and buildGui, which both read settings and these three
     * Variables; reporter here is still the StderrReporter from topLevel, and Settings keeps that
     * argument even after the field is reassigned.
     */
    private void buildSettings() {
        settings = new Settings(product, reporter);
        traceSetting = settings.getGeneral().getTraceSetting();
        rawTraceSetting = settings.getGeneral().getRawTraceSetting();
        useBrowser = settings.getGeneral().getUseBrowser();
    }

    /**
     * The steps depend on one another: the tracer needs the backend built earlier, menus and
     * toolbar need the actions, setupListeners needs the run controls, tree panel and command
     * table made by buildFrame, and the status bar replaces the stderr reporter only once
     * buildFrame has created it.
     */
    private void buildGui() {
        ClassLoader classLoader = FrontendT.class.getClassLoader();
        mainFrame = WFrame.create(null);

        // The icon is looked up through the class loader, so the path is relative to the classpath
        // root rather than to this package.
        URL resource = classLoader.getResource("image/wings.png");
        iconImage = new ImageIcon(resource).getImage();
        mainFrame.setIconImage(iconImage);
        // Passing the useBrowser Variable lets the help viewer follow the View menu's Use Browser
        // setting.
        helpViewer = new HelpViewer(mainFrame, product.getName() + " - Help",
                useBrowser);
        helpViewer.setErrorPrefix("troubleshoot#");
        logger = new WindowLogger(this);
        // Trace output from the backend's master tracer goes into the WindowLogger, which the View
        // > Trace dialog and Save Trace read.
        tracer = new Tracer(logger);
        backend.setMasterTracer(tracer);
        buildActions();
        buildFrame();
        reporter = statusBar;
        setupListeners();
        traceFileChooser = new WFileChooser(mainFrame);
        configurationFile = new ConfigurationFile(settings, product, this);
    }

    /**
     * Calls the new listener at once with the cached state, so it starts in step with the backend
     * instead of waiting for the next change.
     */
    @Override
    public void addBackendStateListener(BackendState.Listener listener) {
        backendListeners.addListener(listener);
        listener.stateChanged(backendState);
    }

    @Override
    public void removeBackendStateListener(BackendState.Listener listener) {
        backendListeners.removeListener(listener);
    }

    private void buildBackend() {
        // The third argument is the negation of product.hasSlaveMode(); the exception handler was
        // created in topLevel before this runs.
        backend = new Backend(this, settings, !product.hasSlaveMode(),
                exceptionHandler);
    }

    /**
     * These four queries return flags of the last state the backend reported, or of the initial
     * state before any report.
     */
    @Override
    public boolean isRunning() {
        return backendState.isRunning;
    }

    @Override
    public boolean isStopped() {
        return backendState.isStopped;
    }

    @Override
    public boolean isMaster() {
        return backendState.isMaster;
    }

    @Override
    public boolean isSlave() {
        return backendState.isSlave;
    }

    @Override
    public WFrame getMainFrame() {
        return mainFrame;
    }

    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public HelpViewer getHelpViewer() {
        return helpViewer;
    }

    @Override
    public Action getHelpAction(String helpId) {
        // Delegates to the help viewer, so it works only after buildGui has created it.
        return helpViewer.getAction(helpId);
    }

    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public void selectPanel(String tag) {
        // Tags match those of the panes added in buildSettingsPanel, for example "general" or
        // "command.table".
        treePanel.setSelected(tag);
    }

    /**
     * The Run controls' selection is updated only when the state is running or stopped; in any
     * other state they keep their selection and Run is disabled. Example: running gives a selected
     * Run button, Run enabled and Load disabled; stopped gives unselected Run, Run enabled and
     * Load enabled.
     */
    private void setEnabled() {
        if (backendState.isRunning || backendState.isStopped) {
            runButton.setSelected(backendState.isRunning);
            runMenuItem.setSelected(backendState.isRunning);
        }
        runAction.setEnabled(backendState.isRunning || backendState.isStopped);
        loadAction.setEnabled(backendState.isStopped);
    }

    private void setupListeners() {
        backend.addStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState state) {
                // The new state is stored first so setEnabled, forwarded listeners and the is*
                // queries all see the same state.
                backendState = state;
                setEnabled();
                backendListeners.reportState(state);
                // With -auto, the first running state selects the command table panel and sends
                // every command; autoTesting stops later restarts from repeating the test.
                if (autoTest && backendState.isRunning && !autoTesting) {
                    autoTesting = true;
                    treePanel.setSelected("command.table");
                    commandTable.sendAllCommands(true);
                }
            }
        });
        traceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // Keeps the tracer in step with the trace setting however it was changed, from the
                // toolbar, the Action menu or a loaded configuration.
                tracer.setTraceEnabled(traceSetting.getValue());
            }
        });
        rawTraceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                tracer.setRawTraceEnabled(rawTraceSetting.getValue());
            }
        });
    }

    private void buildActions() {
        exitAction = new AbstractAction("Exit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The backend is stopped before the JVM exits; the window-closing handler in
                // buildFrame does the same.
                backend.stop();
                System.exit(0);
            }
        };
        exitAction.putValue(Action.SHORT_DESCRIPTION, "Exit from program");
        exitAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
        exitAction.putValue(
                Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));

        runAction = new AbstractAction("Run") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // One action serves both the toolbar toggle and the Action menu checkbox; Swing
                // has already toggled the source's selection, so selected means the user asked to
                // start.
                if (((AbstractButton) e.getSource()).isSelected()) {
                    statusBar.clear("1");
                    backend.start();
                } else {
                    backend.stop();
                }
            }
        };
        runAction.putValue(Action.SHORT_DESCRIPTION, "Connect to slave");

        traceAction = new AbstractAction("Trace") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton) e.getSource();
                // Only the Variable is written here; its listeners update the tracer and the other
                // trace controls.
                traceSetting.setValue(button.isSelected());
            }
        };
        traceAction.putValue(Action.SHORT_DESCRIPTION,
                "Enable tracing of Modbus messages");

        rawTraceAction = new AbstractAction("Raw Trace") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton) e.getSource();
                rawTraceSetting.setValue(button.isSelected());
            }
        };
        rawTraceAction.putValue(Action.SHORT_DESCRIPTION,
                "Enable raw tracing of sent and received data");

        useBrowserAction = new AbstractAction("Use Browser") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton button = (AbstractButton) e.getSource();
                useBrowser.setValue(button.isSelected());
            }
        };
        useBrowserAction
                .putValue(Action.SHORT_DESCRIPTION, "Use browser for viewing help");

        // File menu actions

        loadAction = new AbstractAction("Load Configuration...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enabled only while the backend is stopped, as set by setEnabled.
                configurationFile.loadConfiguration();
            }
        };
        loadAction.putValue(Action.SHORT_DESCRIPTION,
                "Load configuration from file");
        loadAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
        loadAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_L, InputEvent.CTRL_MASK));

        saveAction = new AbstractAction("Save Configuration...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                configurationFile.saveConfiguration();
            }
        };
        saveAction.putValue(Action.SHORT_DESCRIPTION,
                "Save configuration to file");
        saveAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        saveAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                KeyEvent.VK_S, InputEvent.CTRL_MASK));

        saveTraceAction = new AbstractAction("Save Trace...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveTrace();
            }
        };
        saveTraceAction
                .putValue(Action.SHORT_DESCRIPTION, "Save trace to file");
        saveTraceAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);

        // View menu actions

        viewTraceAction = new AbstractAction("Trace") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows the WindowLogger's dialog holding the trace text collected by the tracer.
                logger.showDialog();
            }
        };
        viewTraceAction
                .putValue(Action.SHORT_DESCRIPTION, "Display trace window");
    }

    @Override
    public void saveTrace() {
        // A null file from the chooser means the user cancelled, so nothing more happens; the
        // boolean from saveTraceToFile is not used because the status bar already shows Done or
        // the error.
        statusBar.clear("2");

        File traceFile = traceFileChooser.chooseSaveFile(product.getName() + ": Save Trace", "Save",
                "Save trace to selected file");

        if (traceFile != null) {
            statusBar.clear();
            statusBar.showMessage("Saving trace ...");
            saveTraceToFile(traceFile);
        }
    }

    /**
     * Writes the logger's text as UTF-8 and returns true only if saving and flushing succeeded;
     * flushing before showing Done makes write errors from buffered data land in the catch. The
     * writer is closed in finally on every path, and an error from close does not change the
     * result.
     */
    private boolean saveTraceToFile(File file) {
        BufferedWriter writer = null;
        boolean success = false;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"));
            logger.save(writer);
            writer.flush();
            statusBar.showMessage("Done");
            success = true;
        } catch (IOException e) {
            statusBar.showError("Can't save trace\n" + Exceptions.getMessage(e));
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Exception raised and ignored.
                }
            }
        }
        return success;
    }

    /**
     * Builds the tree: a Settings heading card over the general, interface and big-value panels,
     * then the command table over define, edit and test panels. It assigns the treePanel and
     * commandTable fields that setupListeners later uses, and needs the backend, which the command
     * panels receive.
     */
    private TreePanel buildSettingsPanel() {
        Action helpAction = helpViewer.getAction("settings");
        treePanel = new TreePanel(helpAction, false);
        treePanel.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                String tag = treePanel.getSelectedTag();
                int row = treePanel.getSelectedRow();
                // The Settings heading is a text card only, so selecting it moves the selection to
                // the row after it; for example, a click on row 0 selects row 1.
                if (tag.equals("settings")) {
                    treePanel.setSelected(row + 1);
                    return;
                }
                Action helpAction = treePanel.getHelpAction();
                // Each new selection rebinds the frame's help shortcut and default button to those
                // of the selected pane.
                Gui.addHelpShortCut(mainFrame.getRootPane(), helpAction);
                mainFrame.getRootPane().setDefaultButton(
                        treePanel.getDefaultButton());
            }
        });

        TextCard settingsCard = new TextCard("settings", "Settings",
                "<html><br>"
                        + "This is where you define settings to be used by "
                        + product.getName() + ".<br><br><br>");
        settingsCard.setHelpAction(helpViewer.getAction("settings"));
        Pane settings = treePanel.addPane(settingsCard);
        settings.addPane(new GeneralSettingsPanel(this, this.settings));
        settings.addPane(new InterfaceSettingsPanel(this, false,
                this.settings.getSlaveInterface(), null));
        settings.addPane(new BigValueSettingsPanel(this,
                this.settings.getBigValue(), null));
        commandTable = new CommandTable(this, backend, this.settings);
        Pane commands = treePanel.addPane(commandTable);

        // The same CommandDefine instance is handed to CommandEdit, so the two panels share it.
        CommandDefine commandDefine = new CommandDefine(this, backend,
                this.settings);
        commands.addPane(commandDefine);
        commands.addPane(new CommandEdit(this, backend, this.settings,
                commandDefine));
        commands.addPane(new CommandTest(this, backend, this.settings));

        // General is selected first; the root is hidden after expanding so only the two top-level
        // headings show.
        treePanel.setSelected("general");
        treePanel.expandAll();
        treePanel.setRootVisible(false);
        return treePanel;
    }

    /**
     * The status bar is created before the settings panel is built, and the close gadget does
     * nothing by itself so the window listener can stop the backend and exit, matching the Exit
     * action.
     */
    private void buildFrame() {
        // Set title and add menubar to frame.
        mainFrame.setTitle(product.getName() + " - "
                + product.getDescription() + " - Norrotec");
        Container contentPane = mainFrame.getContentPane();
        buildMenus();
        contentPane.add(buildToolBar(), BorderLayout.NORTH);

        // Add status bar at bottom of frame.
        statusBar = new StatusBar("main", helpViewer);
        contentPane.add(statusBar, BorderLayout.SOUTH);

        // Add panel to frame which fills rest of frame.
        Component tree = buildSettingsPanel().getPanel();
        contentPane.add(tree, BorderLayout.CENTER);

        // Setup the behaviour of the close gadget, then size and position
        // the frame.
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                backend.stop();
                System.exit(0);
            }
        });

        // Packing before fixing the size gives a non-resizable frame sized to its contents.
        mainFrame.pack();
        mainFrame.setResizable(false);
        // topLevel sets the locationByPlatform property, so centring happens only when the
        // platform does not place the window itself.
        if (!mainFrame.isLocationByPlatform()) {
            mainFrame.setLocationRelativeTo(null);
        }
    }

    /**
     * runButton is kept in a field for setEnabled; the toolbar buttons are not focusable so
     * clicking them leaves keyboard focus in the panels.
     */
    private JToolBar buildToolBar() {
        JToolBar toolBar = new JToolBar();
        runButton = new JToggleButton(runAction);
        runButton.setFocusable(false);
        toolBar.add(runButton);
        final JToggleButton traceButton = new JToggleButton(traceAction);
        traceButton.setFocusable(false);
        // Keeps the toolbar trace button's selection equal to the trace setting when it is changed
        // elsewhere.
        traceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                traceButton.setSelected(traceSetting.getValue());
            }
        });
        toolBar.add(traceButton);
        return toolBar;
    }

    private JMenu buildFileMenu() {
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.add(loadAction);
        fileMenu.add(saveAction);
        fileMenu.add(saveTraceAction);
        fileMenu.add(exitAction);

        return fileMenu;
    }

    private JPopupMenu buildPopupMenu() {
        return new JPopupMenu();
    }

    private JMenu buildViewMenu() {
        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic(KeyEvent.VK_V);

        JMenuItem traceMenuItem = new JMenuItem(viewTraceAction);
        traceMenuItem.setMnemonic(KeyEvent.VK_T);
        viewMenu.add(traceMenuItem);

        // The tooltip item's model is replaced below so its checkmark reads and writes the global
        // ToolTipManager setting.
        JCheckBoxMenuItem toolTipsMenuItem = new JCheckBoxMenuItem(Gui.toolTipsAction);
        toolTipsMenuItem.setSelected(true);
        toolTipsMenuItem.setMnemonic(KeyEvent.VK_L);
        toolTipsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                InputEvent.SHIFT_MASK));
        // Tie the menu item's selection state to the global tooltip setting.
        toolTipsMenuItem.setModel(new DefaultButtonModel() {
            @Override
            public boolean isSelected() {
                // Reading the shared ToolTipManager each time means the checkmark shows the
                // current global state, wherever that state was changed.
                return ToolTipManager.sharedInstance().isEnabled();
            }

            @Override
            public void setSelected(boolean b) {
                ToolTipManager.sharedInstance().setEnabled(b);
            }
        });
        viewMenu.add(toolTipsMenuItem);

        final JCheckBoxMenuItem browserMenuItem = new JCheckBoxMenuItem(useBrowserAction);
        // Starts from the saved setting, and the listener keeps the checkbox in step when the
        // setting changes elsewhere.
        browserMenuItem.setSelected(useBrowser.getValue());
        useBrowser.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                browserMenuItem.setSelected(useBrowser.getValue());
            }
        });
        viewMenu.add(browserMenuItem);
        return viewMenu;
    }

    private JMenu buildEditMenu() {
        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);
        return editMenu;
    }

    private JMenu buildActionMenu() {
        JMenu actionMenu = new JMenu("Action");
        actionMenu.setMnemonic(KeyEvent.VK_A);

        // Stored in a field so setEnabled can set its checkmark from the backend state; Ctrl+R
        // fires the same runAction as the toolbar button.
        runMenuItem = new JCheckBoxMenuItem(runAction);
        runMenuItem.setMnemonic(KeyEvent.VK_R);
        runMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                InputEvent.CTRL_MASK));
        actionMenu.add(runMenuItem);
        actionMenu.addSeparator();

        final JCheckBoxMenuItem traceMenuItem = new JCheckBoxMenuItem(
                traceAction);
        // As with the toolbar button, the checkbox follows the trace setting so both controls
        // always agree.
        traceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                traceMenuItem.setSelected(traceSetting.getValue());
            }
        });
        traceMenuItem.setMnemonic(KeyEvent.VK_T);
        traceMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                InputEvent.CTRL_MASK));
        actionMenu.add(traceMenuItem);

        final JCheckBoxMenuItem rawTraceMenuItem = new JCheckBoxMenuItem(
                rawTraceAction);
        // The raw-trace checkbox is the only control for this setting and has no accelerator.
        rawTraceSetting.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                rawTraceMenuItem.setSelected(rawTraceSetting.getValue());
            }
        });
        actionMenu.add(rawTraceMenuItem);

        return actionMenu;
    }

    private JMenu buildHelpMenu() {
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        Action manualAction = new AbstractAction("Manual") {
            @Override
            public void actionPerformed(ActionEvent e) {
                helpViewer.view("manual");
            }
        };
        JMenuItem manualMenuItem = new JMenuItem(manualAction);
        manualMenuItem.setMnemonic(KeyEvent.VK_M);
        helpMenu.add(manualMenuItem);

        Action troubleshootAction = new AbstractAction("Troubleshooting") {
            @Override
            public void actionPerformed(ActionEvent e) {
                helpViewer.view("troubleshoot");
            }
        };
        JMenuItem troubleshootMenuItem = new JMenuItem(troubleshootAction);
        troubleshootMenuItem.setMnemonic(KeyEvent.VK_T);
        helpMenu.add(troubleshootMenuItem);

        Action registerAction = new AbstractAction("Register...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog's callback updates fullyRegistered and disables the Register item
                // once registration succeeds.
                Registration.showDialog(product.getCode(),
                        product.getVersion(), product.getName(),
                        new Registration.Callback() {
                            @Override
                            public void registered(boolean isRegistered) {
                                fullyRegistered = isRegistered;
                                if (isRegistered) {
                                    registerMenuItem.setEnabled(false);
                                }
                            }
                        });
            }
        };
        registerMenuItem = new JMenuItem(registerAction);
        // Uses the result of the startup registration check, which has already run because
        // topLevel builds the GUI inside its callback.
        if (fullyRegistered) {
            registerMenuItem.setEnabled(false);
        }
        registerMenuItem.setMnemonic(KeyEvent.VK_R);
        helpMenu.add(registerMenuItem);

        Action aboutAction = new AbstractAction("About") {
            @Override
            public void actionPerformed(ActionEvent e) {
                About.createDialog(FrontendT.this).showDialog();
            }
        };
        JMenuItem aboutMenuItem = new JMenuItem(aboutAction);
        aboutMenuItem.setMnemonic(KeyEvent.VK_A);
        helpMenu.add(aboutMenuItem);

        return helpMenu;
    }

    private void buildMenus() {
        JMenuBar menuBar = new JMenuBar();
        // The menu bar is attached before its menus are added; the menus appear as File, View,
        // Action, Help.
        mainFrame.setJMenuBar(menuBar);

        menuBar.add(buildFileMenu());
        viewMenu = buildViewMenu();
        menuBar.add(viewMenu);
        menuBar.add(buildActionMenu());
        menuBar.add(buildHelpMenu());
    }

    /**
     * Every argument not starting with "-" is loaded as a configuration file after being made
     * canonical; the first failure stops the loop and returns false. Example: {"-auto", "a.cfg",
     * "b.cfg"} skips -auto, loads a.cfg, then b.cfg only if a.cfg loaded. An empty array returns
     * true.
     */
    private boolean loadFiles(String[] args) {
        for (String s : args) {
            if (!s.startsWith("-")) {
                File file = new File(s);
                try {
                    file = file.getCanonicalFile();
                } catch (IOException e) {
                    statusBar.showError("Can't load configuration\n"
                            + Exceptions.getMessage(e));
                    return false;
                }
                boolean ok = configurationFile.loadAndCheckConfigurationFile(file);
                if (!ok) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null or unrecognised name selects the system look and feel and "default" keeps the current
     * one; any failure is swallowed, leaving the look and feel as it was.
     */
    private void setLookAndFeel(String lookAndFeel) {
        try {
            String laf;
            if (lookAndFeel == null) {
                laf = UIManager.getSystemLookAndFeelClassName();
            } else if (lookAndFeel.equals("metal")) {
                laf = UIManager.getCrossPlatformLookAndFeelClassName();
            } else if (lookAndFeel.equals("system")) {
                laf = UIManager.getSystemLookAndFeelClassName();
            } else if (lookAndFeel.equals("gtk")) {
                laf = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
            } else if (lookAndFeel.equals("windows")) {
                laf = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
            } else if (lookAndFeel.equals("nimbus")) {
                laf = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
            } else if (lookAndFeel.equals("default")) {
                return;
            } else {
                laf = UIManager.getSystemLookAndFeelClassName();
            }
            UIManager.setLookAndFeel(laf);
        } catch (Exception e) {
            // Ignore exception.
        }
    }

    @Override
    public void topLevel(final String[] args) {
        // Only the location property, the stderr reporter and the exception handler are set on the
        // calling thread; everything else runs on the event dispatch thread.
        System.setProperty("java.awt.Window.locationByPlatform", "true");
        reporter = new StderrReporter();
        exceptionHandler = new UncaughtExceptionHandler(product.getName());
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The handler is installed on the event thread so exceptions raised while building
                // or running the GUI reach it.
                Thread.currentThread().setUncaughtExceptionHandler(
                        exceptionHandler);
                String lookAndFeel = null;
                for (String arg : args) {
                    if (arg.startsWith("-laf=")) {
                        // Removes the five-character "-laf=" prefix, so "-laf=nimbus" gives
                        // "nimbus"; if several are given, the last one wins.
                        lookAndFeel = arg.substring(5);
                    } else if (arg.equals("-auto")) {
                        autoTest = true;
                    }
                }
                setLookAndFeel(lookAndFeel);
                Gui.setAppClassName(product.getName());
                // Settings, backend and GUI are built only inside this callback, so nothing reads
                // them until the registration check has answered.
                Registration.check(product.getCode(), product.getVersion(),
                        product.getName(), new Registration.Callback() {
                            @Override
                            public void registered(boolean isRegistered) {
                                fullyRegistered = isRegistered;
                                buildSettings();
                                buildBackend();
                                buildGui();
                                mainFrame.setVisible(true);
                                // Files load after the frame is visible so errors appear in the
                                // status bar; a failed load cancels the automatic test, and a
                                // started backend later triggers the send-all through the state
                                // listener.
                                boolean ok = loadFiles(args);
                                if (!ok) {
                                    autoTest = false;
                                }
                                if (autoTest) {
                                    backend.start();
                                }
                            }
                        });
            }
        });
    }
}
