/*
 * Builds a Swing form for editing the general settings and keeps it in two-way sync with the
 * Variable objects taken from Settings. The constructor creates each field, seeds it from the
 * model or a constant, and attaches listeners in both directions: field edits recompute whether
 * Apply and Reset are enabled, and model changes are pushed back into the fields. Apply runs
 * checkValues and then putValuesToModel; Reset runs getValuesFromModel. The mode selector and the
 * response-delay field are created only when the product supports slave mode; otherwise they are
 * null and the code guards their use. Button-state and status-bar changes are re-broadcast to
 * status listeners registered on the panel.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WRadioButtons;
import uk.co.norrotec.util.Variable;

/**
 * GUI panel for the General Settings.
 */
public class GeneralSettingsPanel implements TreeCard {
    // Persistent state variables
    private final Variable<Backend.Mode> mode;
    /**
     * The model variables are shared with Settings, so values written here are seen by anything
     * else that reads those Variables, and changes made elsewhere come back through the listeners
     * added in the constructor.
     */
    private final Variable<Integer> slaveId;
    private final Variable<Integer> retries;
    private final Variable<Integer> replyTimeout;
    private final Variable<Integer> requestDelay;
    /**
     * Null when the product has no slave mode, together with responseDelayField.
     */
    private final Variable<Integer> responseDelay;
    private final Variable<Integer> maxPdu;
    private final Variable<Boolean> enforceCountLimits;
    private final Variable<Boolean> strictChecking;
    private final Variable<Boolean> allowLongMessages;

    private final Frontend frontend;
    /**
     * Null when the product has no slave mode; mode is null in that case too.
     */
    private final WComponent<Backend.Mode> modeSelector;
    private final WComponent<Integer> slaveIdField;
    private final WComponent<Integer> retriesField;
    private final WComponent<Integer> replyTimeoutField;
    private final WComponent<Integer> requestDelayField;
    private final WComponent<Integer> responseDelayField;
    private final WComponent<Integer> maxPduField;
    private final WComponent<Boolean> enforceCountLimitsField;
    private final WComponent<Boolean> strictCheckingField;
    private final WComponent<Boolean> allowLongMessagesField;
    private final JButton applyButton;
    private final JButton resetButton;
    private final JPanel outerPanel;
    private final StatusBar statusBar;
    /**
     * Listeners notified whenever the button state or the status bar changes; they receive this
     * panel as the event source.
     */
    private final ValueEventSource statusListeners;

    public GeneralSettingsPanel(final Frontend frontend, Settings settings) {
        this.frontend = frontend;

        // The Variables are read once here and kept for the panel's lifetime, so the same
        // instances must stay in use inside GeneralSettings.
        GeneralSettings general = settings.getGeneral();

        statusListeners = new ValueEventSource();

        this.slaveId = general.getSlaveId();
        this.retries = general.getRetries();
        this.replyTimeout = general.getReplyTimeout();
        this.requestDelay = general.getRequestDelay();
        this.maxPdu = general.getMaxPdu();
        this.enforceCountLimits = general.getEnforceCountLimits();
        this.strictChecking = general.getStrictChecking();
        this.allowLongMessages = general.getAllowLongMessages();

        statusBar = new StatusBar("general", frontend.getHelpViewer());
        // Forwards status-bar events to this panel's own status listeners, so a container can
        // re-query hasError when a field reports a problem.
        statusBar.addStatusListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                fireStatusChanged();
            }
        });

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JLabel label = Gui.createDialogHeading("General");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);

        JPanel centerPanel = new JPanel();
        outerPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.setLayout(new BorderLayout());
        ButtonPanel buttonPanel = new ButtonPanel();
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);
        GridBagPanel fieldPanel = new GridBagPanel();
        centerPanel.add(fieldPanel, BorderLayout.CENTER);

        // Mode selection and the response delay only make sense where a slave service can run, so
        // both are built only for products with slave mode.
        if (frontend.getProduct().hasSlaveMode()) {
            mode = general.getMode();
            Backend.Mode[] modes = { Backend.Mode.master, Backend.Mode.slave,
                    Backend.Mode.monitor };
            String[] modeNames = { "Master", "Slave", "Monitor" };
            modeSelector = new WRadioButtons<>("Mode", modes, modeNames,
                    mode.getValue(), true);
            modeSelector.setToolTipText("Mode of operation");
            modeSelector.setMnemonic(KeyEvent.VK_M);
            fieldPanel.addComponent(modeSelector);
        }
        else {
            mode = null;
            modeSelector = null;
        }

        // Accepts 0 to 255, the range of a one-byte slave address.
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 0xff,
                slaveId.getValue());
        if (frontend.getProduct().isTester()) {
            slaveIdField.setToolTipText("Default slave identifier");
        }
        else {
            slaveIdField.setToolTipText("Slave identifier");
        }
        slaveIdField.setMnemonic(KeyEvent.VK_S);
        slaveIdField.setWidthChars(8);
        fieldPanel.addComponent(slaveIdField);

        // The initial value 2 is only a placeholder; getValuesFromModel at the end of the
        // constructor replaces it with the model value, as it does for the other constant
        // defaults.
        retriesField = new WIntegerField(statusBar, "Number of Retries", 0,
                100, 2);
        retriesField.setToolTipText("Number of retries after request failure");
        retriesField.setMnemonic(KeyEvent.VK_N);
        retriesField.setWidthChars(10);
        fieldPanel.addComponent(retriesField);

        // Upper bound is Integer.MAX_VALUE, so any non-negative millisecond timeout that fits in
        // an int passes the range check.
        replyTimeoutField = new WIntegerField(statusBar, "Response Timeout", 0,
                Integer.MAX_VALUE, 1000);
        replyTimeoutField.setToolTipText("Response timeout in milliseconds");
        replyTimeoutField.setMnemonic(KeyEvent.VK_T);
        replyTimeoutField.setWidthChars(10);
        fieldPanel.addComponent(replyTimeoutField);

        requestDelayField = new WIntegerField(statusBar, "Request Delay", 0,
                Integer.MAX_VALUE, 0);
        requestDelayField
                .setToolTipText("Delay (in milliseconds) between transfer requests");
        requestDelayField.setMnemonic(KeyEvent.VK_Q);
        requestDelayField.setWidthChars(10);
        fieldPanel.addComponent(requestDelayField);

        if (frontend.getProduct().hasSlaveMode()) {
            responseDelay = general.getResponseDelay();
            responseDelayField = new WIntegerField(statusBar, "Response Delay", 0,
                    Integer.MAX_VALUE, 0);
            responseDelayField
                    .setToolTipText("Delay (in milliseconds) before sending response");
            responseDelayField.setMnemonic(KeyEvent.VK_D);
            responseDelayField.setWidthChars(10);
            fieldPanel.addComponent(responseDelayField);
        }
        else {
            responseDelay = null;
            responseDelayField = null;
        }

        // Allowed range is 20 to 0xfffe (65534); the tooltip notes that 253 is the standard limit,
        // so larger values go beyond the standard.
        maxPduField = new WIntegerField(statusBar, "Max PDU Size", 20, 0xfffe,
                maxPdu.getValue());
        maxPduField.setToolTipText("<html>Maximum number of bytes in Modbus message PDU<br>"
                + "(standard maximum is 253 bytes)");
        maxPduField.setMnemonic(KeyEvent.VK_P);
        fieldPanel.addComponent(maxPduField);

        enforceCountLimitsField = new WCheckBox("Enforce Count Limits",
                enforceCountLimits.getValue());
        enforceCountLimitsField
                .setToolTipText("Enforce arbitrary count limits for Modbus requests");
        enforceCountLimitsField.setMnemonic(KeyEvent.VK_E);
        fieldPanel.addComponent(enforceCountLimitsField);

        strictCheckingField = new WCheckBox("Strict Checking",
                strictChecking.getValue());
        strictCheckingField
                .setToolTipText("Check Modbus messages for strict conformance to the standard");
        // Second argument is the index of the underlined character in the label
        strictCheckingField.setMnemonic(KeyEvent.VK_C, 7);
        fieldPanel.addComponent(strictCheckingField);

        allowLongMessagesField = new WCheckBox("Allow Long Messages",
                allowLongMessages.getValue());
        allowLongMessagesField
                .setToolTipText("Allow Modbus messages to contain more than 255 data bytes");
        // Same index convention as above: "Allow " is six characters, so index 6 underlines the L
        // of "Long".
        allowLongMessagesField.setMnemonic(KeyEvent.VK_L, 6);
        fieldPanel.addComponent(allowLongMessagesField);

        // Picking a mode enables only the fields that apply to it. Example: Slave gives isSlave
        // true, which disables retries, timeout and request delay and enables response delay;
        // Master or Monitor gives the reverse. responseDelayField is non-null here because it is
        // created under the same slave-mode condition as modeSelector.
        if (modeSelector != null) {
            modeSelector.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    boolean isSlave = modeSelector.getValue() == Backend.Mode.slave;
                    retriesField.setEnabled(!isSlave);
                    replyTimeoutField.setEnabled(!isSlave);
                    requestDelayField.setEnabled(!isSlave);
                    responseDelayField.setEnabled(isSlave);
                    statusBar.clear();
                    setButtonsEnabled(valuesChanged());
                }
            });
        }

        // One shared listener for every editable field: each edit clears the status bar and
        // re-enables Apply and Reset only if at least one field differs from its model value.
        ValueListener changeListener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                statusBar.clear();
                setButtonsEnabled(valuesChanged());
            }
        };
        slaveIdField.addValueListener(changeListener);
        retriesField.addValueListener(changeListener);
        replyTimeoutField.addValueListener(changeListener);
        requestDelayField.addValueListener(changeListener);
        if (responseDelayField != null) {
            responseDelayField.addValueListener(changeListener);
        }
        maxPduField.addValueListener(changeListener);
        enforceCountLimitsField.addValueListener(changeListener);
        strictCheckingField.addValueListener(changeListener);
        allowLongMessagesField.addValueListener(changeListener);

        // Nothing is written unless every field passes checkValues, so the model never receives
        // part of an invalid form.
        applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (checkValues()) {
                    putValuesToModel();
                }
            }
        });
        // Discards pending edits by reloading every field from the model.
        resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                getValuesFromModel();
            }
        });
        resetButton.setMnemonic(KeyEvent.VK_R);

        buttonPanel.addButton(getHelpAction());

        // When the backend changes state, the selector is reset to the stored mode and locked
        // unless the backend is stopped. The field groups follow the backend's actual slave state,
        // not the selector.
        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState state) {
                if (modeSelector != null) {
                    modeSelector.setValue(mode.getValue());
                    modeSelector.setEnabled(state.isStopped);
                    retriesField.setEnabled(!state.isSlave);
                    replyTimeoutField.setEnabled(!state.isSlave);
                    requestDelayField.setEnabled(!state.isSlave);
                    responseDelayField.setEnabled(state.isSlave);
                }

                setButtonsEnabled(valuesChanged());
            }
        });

        // Model-to-field listeners keep the form current when the Variables change elsewhere,
        // including when putValuesToModel writes them.
        if (modeSelector != null) {
            mode.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    modeSelector.setValue(mode.getValue());
                }
            });
        }
        slaveId.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                slaveIdField.setValue(slaveId.getValue());
            }
        });
        retries.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                retriesField.setValue(retries.getValue());
            }
        });
        replyTimeout.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                replyTimeoutField.setValue(replyTimeout.getValue());
            }
        });
        requestDelay.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                requestDelayField.setValue(requestDelay.getValue());
            }
        });
        if (responseDelay != null) {
            responseDelay.addValueListener(new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    responseDelayField.setValue(responseDelay.getValue());
                }
            });
        }
        maxPdu.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                maxPduField.setValue(maxPdu.getValue());
            }
        });
        enforceCountLimits.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                enforceCountLimitsField.setValue(enforceCountLimits.getValue());
            }
        });
        strictChecking.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                strictCheckingField.setValue(strictChecking.getValue());
            }
        });
        allowLongMessages.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                allowLongMessagesField.setValue(allowLongMessages.getValue());
            }
        });

        // Replaces the constant defaults used above with the model values and leaves Apply and
        // Reset disabled, so a new panel starts with no unapplied changes.
        getValuesFromModel();
    }

    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    @Override
    public String getTag() {
        return "general";
    }

    @Override
    public String getName() {
        return "General";
    }

    @Override
    public Action getHelpAction() {
        // Opens the general-settings section of the settings help page; the same action backs the
        // Help button added to the button panel.
        return frontend.getHelpAction("settings#general_settings");
    }

    @Override
    public JButton getDefaultButton() {
        return applyButton;
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public void initialize() {
    }

    /**
     * A change counts as unapplied while any field value differs from its model Variable, whether
     * or not it would pass checkValues.
     */
    @Override
    public boolean hasUnappliedChanges() {
        return valuesChanged();
    }

    @Override
    public boolean hasError() {
        return statusBar.hasError();
    }

    /**
     * Validates the fields in a fixed order and stops at the first failure, because &&
     * short-circuits. Example: if slaveIdField fails, the retries and later fields are not
     * checked. Response delay is checked first, and only when it exists.
     */
    public boolean checkValues() {
        if (responseDelayField != null && !responseDelayField.checkValue()) {
            return false;
        }
        return slaveIdField.checkValue() &&
                retriesField.checkValue() &&
                replyTimeoutField.checkValue() &&
                requestDelayField.checkValue() &&
                maxPduField.checkValue() &&
                enforceCountLimitsField.checkValue() &&
                strictCheckingField.checkValue() &&
                allowLongMessagesField.checkValue();
    }

    /**
     * Besides toggling both buttons, this fires a status change so listeners can re-read
     * hasUnappliedChanges and hasError after every edit, load or apply.
     */
    private void setButtonsEnabled(boolean enabled) {
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        fireStatusChanged();
    }

    /**
     * Clears the status bar first so messages about discarded edits do not remain. The mode and
     * response delay are loaded only when their widgets exist.
     */
    public void getValuesFromModel() {
        statusBar.clear();
        if (modeSelector != null) {
            modeSelector.setValue(mode.getValue());
        }
        slaveIdField.setValue(slaveId.getValue());
        retriesField.setValue(retries.getValue());
        replyTimeoutField.setValue(replyTimeout.getValue());
        requestDelayField.setValue(requestDelay.getValue());
        if (responseDelay != null) {
            responseDelayField.setValue(responseDelay.getValue());
        }
        maxPduField.setValue(maxPdu.getValue());
        enforceCountLimitsField.setValue(enforceCountLimits.getValue());
        strictCheckingField.setValue(strictChecking.getValue());
        allowLongMessagesField.setValue(allowLongMessages.getValue());

        // Disabling the buttons last overrides any enabling that the field change listeners may
        // have done while the fields were set one by one.
        setButtonsEnabled(false);
    }

    /**
     * Writes every field into its Variable without validating; the Apply button calls checkValues
     * before this. The mode and response delay are written only in slave-capable products.
     */
    public void putValuesToModel() {
        if (modeSelector != null) {
            mode.setValue(modeSelector.getValue());
        }
        slaveId.setValue(slaveIdField.getValue());
        retries.setValue(retriesField.getValue());
        replyTimeout.setValue(replyTimeoutField.getValue());
        requestDelay.setValue(requestDelayField.getValue());
        if (responseDelay != null) {
            responseDelay.setValue(responseDelayField.getValue());
        }
        maxPdu.setValue(maxPduField.getValue());
        enforceCountLimits.setValue(enforceCountLimitsField.getValue());
        strictChecking.setValue(strictCheckingField.getValue());
        allowLongMessages.setValue(allowLongMessagesField.getValue());

        // Writing each Variable triggers its model-to-field listener part-way through. Disabling
        // the buttons at the end leaves Apply and Reset off, whatever those intermediate events
        // computed.
        setButtonsEnabled(false);
    }

    /**
     * Returns true as soon as one field differs from its model value. The optional mode and
     * response-delay fields are compared first, and only when present; otherwise the result is
     * decided by the eight fields that always exist.
     */
    public boolean valuesChanged() {
        if (modeSelector != null) {
            if (modeSelector.valueChanged(mode.getValue())) {
                return true;
            }
        }
        if (responseDelayField != null) {
            if (responseDelayField.valueChanged(responseDelay.getValue())) {
                return true;
            }
        }
        return slaveIdField.valueChanged(slaveId.getValue()) ||
                retriesField.valueChanged(retries.getValue()) ||
                replyTimeoutField.valueChanged(replyTimeout.getValue()) ||
                requestDelayField.valueChanged(requestDelay.getValue()) ||
                maxPduField.valueChanged(maxPdu.getValue()) ||
                enforceCountLimitsField.valueChanged(enforceCountLimits.getValue()) ||
                strictCheckingField.valueChanged(strictChecking.getValue()) ||
                allowLongMessagesField.valueChanged(allowLongMessages.getValue());
    }

    /**
     * Passes this panel as the event source, so one listener can serve several cards and tell them
     * apart.
     */
    private void fireStatusChanged() {
        statusListeners.fireValueChanged(this);
    }

    @Override
    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    @Override
    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }
}
