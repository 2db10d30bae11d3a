/*
 * Builds a Swing settings card for editing the address map: a base and a size for each of four
 * ranges, two bit-order check boxes and two register addresses. The constructor seeds every
 * control from the map held by addressSettings. Each edit runs a shared listener, which compares
 * the controls with that stored map to enable or disable Apply and Reset. Apply checks the fields,
 * builds a new AddressMap, has registers check it, then stores it in addressSettings. Any value
 * event from addressSettings reloads all controls, and backend state events enable the controls
 * only while the backend is stopped.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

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
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.util.ValueException;

/**
 * Panel to edit the address settings, and apply them to the model.
 */
public class AddressSettingsPanel implements TreeCard {

    /**
     * Bounds passed to each WIntegerField made by buildBaseField and buildSizeField; a base may go
     * up to Integer.MAX_VALUE (0x7fff_ffff), and a size up to 0x1_0000 (65536).
     */
    private static final int MIN_BASE = 0;
    private static final int MAX_BASE = 0x7fff_ffff;
    private static final int MIN_SIZE = 0x0000;
    private static final int MAX_SIZE = 0x1_0000;
    
    private final Registers registers;
    private final Frontend frontend;
    private final AddressSettings addressSettings;
    /**
     * Listeners told, with this panel as the source, whenever the status bar changes or the button
     * state is recomputed.
     */
    private final ValueEventSource statusListeners;

    private final WComponent<Boolean> byteSwapCheckBox;
    private final WComponent<Boolean> bitReverseCheckBox;
    private final JButton applyButton;
    private final JButton resetButton;
    private final WComponent<Integer> coilBaseField;
    private final WComponent<Integer> coilSizeField;
    private final WComponent<Integer> discreteBaseField;
    private final WComponent<Integer> discreteSizeField;
    private final WComponent<Integer> holdingBaseField;
    private final WComponent<Integer> holdingSizeField;
    private final WComponent<Integer> inputBaseField;
    private final WComponent<Integer> inputSizeField;
    /**
     * Built and included in checking, comparison and map building whether or not they are added to
     * the layout.
     */
    private final WComponent<Integer> exceptionStatusField;
    private final WComponent<Integer> diagnosticField;
    /**
     * The two column headings are recoloured through setLabelEnabled rather than disabled with
     * setEnabled like the row labels.
     */
    private final JLabel baseLabel;
    private final JLabel sizeLabel;
    private final JLabel holdingLabel;
    private final JLabel inputLabel;
    private final JLabel coilLabel;
    private final JLabel discreteLabel;

    private final JPanel outerPanel;
    private final StatusBar statusBar;

    public AddressSettingsPanel(Frontend frontend,
            AddressSettings addressSettings,
            Registers registers) {
        this.frontend = frontend;
        this.addressSettings = addressSettings;
        this.registers = registers;
        statusListeners = new ValueEventSource();
        statusBar = new StatusBar("addrmap", frontend.getHelpViewer());
        // Forwards status bar events to this card's own listeners, so they can re-query
        // hasError().
        statusBar.addStatusListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                fireStatusChanged();
            }
        });
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JLabel heading = Gui.createDialogHeading("Address Mapping");
        outerPanel.add(heading, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);
        JPanel panel = new JPanel();
        outerPanel.add(panel, BorderLayout.CENTER);
        panel.setLayout(new BorderLayout());
        ButtonPanel buttonPanel = new ButtonPanel();
        panel.add(buttonPanel, BorderLayout.SOUTH);
        GridBagConstraints constraints;
        // Shared by all twelve editable controls; after any edit, Apply and Reset are enabled
        // exactly when some control differs from the stored map.
        ValueListener changeListener = new ValueListener() {
            public void valueChanged(ValueEvent event) {
                statusBar.clear("ad3");
                setButtonsEnabled(valuesChanged());
            }
        };
        // Seeds each field's initial value; getValuesFromModel at the end of the constructor sets
        // them all again.
        AddressMap addressMap = addressSettings.getAddressMap();
        coilBaseField = buildBaseField(statusBar,
                addressMap.getCoilMap().getBase(), "Coil", changeListener);
        coilSizeField = buildSizeField(statusBar,
                addressMap.getCoilMap().getSize(), "Coil", changeListener);
        discreteBaseField = buildBaseField(statusBar,
                addressMap.getDiscreteInputMap().getBase(), "Discrete Input",
                changeListener);
        discreteSizeField = buildSizeField(statusBar,
                addressMap.getDiscreteInputMap().getSize(), "Discrete Input",
                changeListener);
        holdingBaseField = buildBaseField(statusBar,
                addressMap.getHoldingRegisterMap().getBase(),
                "Holding Register", changeListener);
        holdingSizeField = buildSizeField(statusBar,
                addressMap.getHoldingRegisterMap().getSize(),
                "Holding Register", changeListener);
        inputBaseField = buildBaseField(statusBar,
                addressMap.getInputRegisterMap().getBase(), "Input Register",
                changeListener);
        inputSizeField = buildSizeField(statusBar,
                addressMap.getInputRegisterMap().getSize(), "Input Register",
                changeListener);
        coilLabel = new JLabel("Coil:");
        coilLabel.setDisplayedMnemonic(KeyEvent.VK_C);
        // Each row's mnemonic moves focus to that row's base field, not its size field.
        coilLabel.setLabelFor(coilBaseField.getComponent());
        discreteLabel = new JLabel("Discrete Input:");
        discreteLabel.setDisplayedMnemonic(KeyEvent.VK_D);
        discreteLabel.setLabelFor(discreteBaseField.getComponent());
        holdingLabel = new JLabel("Holding Register:");
        holdingLabel.setDisplayedMnemonic(KeyEvent.VK_O);
        holdingLabel.setLabelFor(holdingBaseField.getComponent());
        inputLabel = new JLabel("Input Register:");
        inputLabel.setDisplayedMnemonic(KeyEvent.VK_I);
        inputLabel.setLabelFor(inputBaseField.getComponent());
        // The HTML markup splits each heading over two lines so the columns stay narrow.
        baseLabel = new JLabel("<html>Base<br>Address");
        baseLabel.setToolTipText("Base address of range");
        sizeLabel = new JLabel("<html>Number of<br>Addresses");
        sizeLabel.setToolTipText("Number of addresses in range");
        // These initial states are replaced by the stored map's values when getValuesFromModel
        // runs at the end of the constructor.
        byteSwapCheckBox = new WCheckBox(
                "Swap Bytes for Coils/Discrete Inputs", true);
        byteSwapCheckBox.setToolTipText("<html>"
                + "Whether to swap bytes within each 16-bit word<br>"
                + "for Coils/Discrete Inputs");
        byteSwapCheckBox.setMnemonic(KeyEvent.VK_S);
        byteSwapCheckBox.addValueListener(changeListener);
        bitReverseCheckBox = new WCheckBox(
                "Reverse Bits for Coils/Discrete Inputs", false);
        bitReverseCheckBox.setToolTipText("<html>"
                + "Whether to reverse bits within each byte<br>"
                + "for Coils/Discrete Inputs");
        bitReverseCheckBox.setMnemonic(KeyEvent.VK_R);
        bitReverseCheckBox.addValueListener(changeListener);
        // Unlike the range fields, the two register fields accept -1 as their lowest value and
        // start at 0.
        exceptionStatusField = new WIntegerField(statusBar,
                "Exception Status Register", -1,
                Integer.MAX_VALUE, 0);
        exceptionStatusField.setWidthChars(8);
        exceptionStatusField.setAlignment(SwingConstants.RIGHT);
        exceptionStatusField.setToolTipText(
                "Model address of exception status register");
        exceptionStatusField.setMnemonic(KeyEvent.VK_E);
        exceptionStatusField.addValueListener(changeListener);
        diagnosticField = new WIntegerField(statusBar,
                "Diagnostic Register", -1,
                Integer.MAX_VALUE, 0);
        diagnosticField.setWidthChars(8);
        diagnosticField.setAlignment(SwingConstants.RIGHT);
        diagnosticField.setToolTipText(
                "Model address of diagnostic register");
        diagnosticField.setMnemonic(KeyEvent.VK_G);
        diagnosticField.addValueListener(changeListener);
        GridBagPanel addressPanel = new GridBagPanel();
        panel.add(addressPanel, BorderLayout.CENTER);
        // The header row puts the base and size headings at gridx 1 and 2; each following row puts
        // its base field at gridx 1 and its size field at gridx 2, so the fields line up under
        // their headings.
        constraints = addressPanel.createConstraints();
        constraints.gridx = 1;
        addressPanel.add(baseLabel, constraints);
        constraints.gridx = 2;
        addressPanel.add(sizeLabel, constraints);
        constraints = addressPanel.createConstraints();
        addressPanel.add(holdingLabel, constraints);
        constraints.gridx = 1;
        addressPanel.add(holdingBaseField.getComponent(), constraints);
        constraints.gridx = 2;
        addressPanel.add(holdingSizeField.getComponent(), constraints);
        constraints = addressPanel.createConstraints();
        addressPanel.add(inputLabel, constraints);
        constraints.gridx = 1;
        addressPanel.add(inputBaseField.getComponent(), constraints);
        constraints.gridx = 2;
        addressPanel.add(inputSizeField.getComponent(), constraints);
        constraints = addressPanel.createConstraints();
        addressPanel.add(coilLabel, constraints);
        constraints.gridx = 1;
        addressPanel.add(coilBaseField.getComponent(), constraints);
        constraints.gridx = 2;
        addressPanel.add(coilSizeField.getComponent(), constraints);
        constraints = addressPanel.createConstraints();
        addressPanel.add(discreteLabel, constraints);
        constraints.gridx = 1;
        addressPanel.add(discreteBaseField.getComponent(), constraints);
        constraints.gridx = 2;
        addressPanel.add(discreteSizeField.getComponent(), constraints);
        // The register fields appear only when the product has slave mode, but they still take
        // part in checkValues, valuesChanged and buildAddressMap.
        if (frontend.getProduct().hasSlaveMode()) {
            addressPanel.addComponent(exceptionStatusField);
            addressPanel.addComponent(diagnosticField);
        }
        constraints = addressPanel.createConstraints();
        // Each check box spans all three grid columns: label, base and size.
        constraints.gridwidth = 3;
        addressPanel.add(byteSwapCheckBox.getComponent(), constraints);
        constraints = addressPanel.createConstraints();
        constraints.gridwidth = 3;
        addressPanel.add(bitReverseCheckBox.getComponent(), constraints);
        // Order matters here: field checks run first, and the map is stored only after
        // registers.checkAddressMap accepts it. A ValueException from either step is shown on the
        // status bar and leaves the stored settings unchanged.
        applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (!checkValues()) {
                    return;
                }
                try {
                    AddressMap addressMap = buildAddressMap();
                    registers.checkAddressMap(addressMap);
                    addressSettings.setAddressMap(addressMap);
                    statusBar.clear("ad4");
                    // The controls now match the stored map, so there is nothing left to apply or
                    // reset.
                    setButtonsEnabled(false);
                } catch (ValueException e) {
                    statusBar.showException(e);
                }
            }
        });
        resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Discards unapplied edits by reloading every control from the stored map; this
                // also disables both buttons.
                getValuesFromModel();
            }
        });
        resetButton.setMnemonic(KeyEvent.VK_T);
        buttonPanel.addButton(getHelpAction());
        // All controls are enabled only while the backend is stopped. The register fields also
        // need slave mode without master mode, and the buttons also need an unapplied change.
        frontend.addBackendStateListener(new BackendState.Listener() {
            public void stateChanged(BackendState state) {
                // Recolours the headings but leaves them enabled.
                setLabelEnabled(baseLabel, state.isStopped);
                setLabelEnabled(sizeLabel, state.isStopped);
                holdingLabel.setEnabled(state.isStopped);
                inputLabel.setEnabled(state.isStopped);
                coilLabel.setEnabled(state.isStopped);
                discreteLabel.setEnabled(state.isStopped);
                coilBaseField.setEnabled(state.isStopped);
                coilSizeField.setEnabled(state.isStopped);
                discreteBaseField.setEnabled(state.isStopped);
                discreteSizeField.setEnabled(state.isStopped);
                holdingBaseField.setEnabled(state.isStopped);
                holdingSizeField.setEnabled(state.isStopped);
                inputBaseField.setEnabled(state.isStopped);
                inputSizeField.setEnabled(state.isStopped);
                byteSwapCheckBox.setEnabled(state.isStopped);
                bitReverseCheckBox.setEnabled(state.isStopped);
                exceptionStatusField.setEnabled(state.isStopped
                        && state.isSlave && !state.isMaster);
                diagnosticField.setEnabled(state.isStopped
                        && state.isSlave && !state.isMaster);
                setButtonsEnabled(state.isStopped && valuesChanged());
            }
        });
        // Any change to the stored settings reloads every control, so unapplied edits are
        // overwritten.
        addressSettings.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                getValuesFromModel();
            }
        });
        // Changes to registers are routed to the status bar's clear listener under the key "ad1".
        registers.addValueListener(statusBar.getClearListener("ad1"));
        // Loads the stored map into the controls and starts with both buttons disabled.
        getValuesFromModel();
    }

    /**
     * Creates a range base field with the MIN_BASE..MAX_BASE bounds. It passes null where the
     * register fields pass a name; the row's JLabel names the range instead.
     */
    private WComponent<Integer> buildBaseField(StatusBar statusBar, int base,
            String type, ValueListener changeListener) {
        WComponent<Integer> field = new WIntegerField(statusBar, null,
                MIN_BASE, MAX_BASE, base);
        field.setWidthChars(8);
        field.setAlignment(SwingConstants.RIGHT);
        field.setToolTipText("Base address of " + type + " address range");
        field.addValueListener(changeListener);
        return field;
    }

    /**
     * Same as buildBaseField, except for the MIN_SIZE..MAX_SIZE bounds and the tooltip wording.
     */
    private WComponent<Integer> buildSizeField(StatusBar statusBar, int size,
            String type, ValueListener changeListener) {
        WComponent<Integer> field = new WIntegerField(statusBar, null, MIN_SIZE,
                MAX_SIZE, size);
        field.setWidthChars(8);
        field.setAlignment(SwingConstants.RIGHT);
        field.setToolTipText(
                "Number of addresses in " + type + " address range");
        field.addValueListener(changeListener);
        return field;
    }

    /**
     * Sets the label's foreground to the current look-and-feel colour from UIManager,
     * "Label.foreground" when enabled or "Label.disabledForeground" when not.
     */
    private void setLabelEnabled(JLabel label, boolean enabled) {
        UIDefaults defaults = UIManager.getDefaults();
        Color color;
        if (enabled) {
            color = (Color)defaults.get("Label.foreground");
        } else {
            color = (Color)defaults.get("Label.disabledForeground");
        }
        label.setForeground(color);
    }

    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    @Override
    public String getTag() {
        return "address_mapping";
    }

    @Override
    public String getName() {
        return "Address Mapping";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("settings#address_mapping");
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
        // Nothing to do.
    }

    @Override
    public boolean hasUnappliedChanges() {
        // Compares the controls with the stored map only; backend state is not considered.
        return valuesChanged();
    }

    @Override
    public boolean hasError() {
        return statusBar.hasError();
    }

    /**
     * The && chain stops at the first control whose check fails, so controls after it in this
     * order are not checked on that call.
     */
    private boolean checkValues() {
        return coilBaseField.checkValue()
                && coilSizeField.checkValue()
                && discreteBaseField.checkValue()
                && discreteSizeField.checkValue()
                && holdingBaseField.checkValue()
                && holdingSizeField.checkValue()
                && inputBaseField.checkValue()
                && inputSizeField.checkValue()
                && exceptionStatusField.checkValue()
                && diagnosticField.checkValue()
                && byteSwapCheckBox.checkValue()
                && bitReverseCheckBox.checkValue();
    }

    /**
     * Every change to the button state is also reported to status listeners.
     */
    private void setButtonsEnabled(boolean enabled) {
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        fireStatusChanged();
    }

    /**
     * Copies all twelve stored values into the controls, then disables the buttons because nothing
     * differs any more.
     */
    private void getValuesFromModel() {
        statusBar.clear("ad2");
        AddressMap addressMap = addressSettings.getAddressMap();
        coilBaseField.setValue(addressMap.getCoilMap().getBase());
        coilSizeField.setValue(addressMap.getCoilMap().getSize());
        discreteBaseField.setValue(addressMap.getDiscreteInputMap().getBase());
        discreteSizeField.setValue(addressMap.getDiscreteInputMap().getSize());
        holdingBaseField.setValue(addressMap.getHoldingRegisterMap().getBase());
        holdingSizeField.setValue(addressMap.getHoldingRegisterMap().getSize());
        inputBaseField.setValue(addressMap.getInputRegisterMap().getBase());
        inputSizeField.setValue(addressMap.getInputRegisterMap().getSize());
        byteSwapCheckBox.setValue(addressMap.getByteSwap());
        bitReverseCheckBox.setValue(addressMap.getBitReverse());
        exceptionStatusField.setValue(addressMap.getExceptionStatusRegister());
        diagnosticField.setValue(addressMap.getDiagnosticRegister());
        setButtonsEnabled(false);
    }

    /**
     * Builds a fresh map from the current control values without touching the stored settings;
     * Apply calls this only after checkValues has passed.
     */
    private AddressMap buildAddressMap() {
        AddressMap map = new AddressMap();
        map.getCoilMap().setBase(coilBaseField.getValue());
        map.getCoilMap().setSize(coilSizeField.getValue());
        map.getDiscreteInputMap().setBase(discreteBaseField.getValue());
        map.getDiscreteInputMap().setSize(discreteSizeField.getValue());
        map.getHoldingRegisterMap().setBase(holdingBaseField.getValue());
        map.getHoldingRegisterMap().setSize(holdingSizeField.getValue());
        map.getInputRegisterMap().setBase(inputBaseField.getValue());
        map.getInputRegisterMap().setSize(inputSizeField.getValue());
        map.setExceptionStatusRegister(exceptionStatusField.getValue());
        map.setDiagnosticRegister(diagnosticField.getValue());
        map.setByteSwap(byteSwapCheckBox.getValue());
        map.setBitReverse(bitReverseCheckBox.getValue());
        return map;
    }

    /**
     * Returns true on the first control that differs from the stored map, checking the check boxes
     * and register fields before the range fields.
     */
    private boolean valuesChanged() {
        AddressMap addressMap = addressSettings.getAddressMap();
        return byteSwapCheckBox.valueChanged(addressMap.getByteSwap())
                || bitReverseCheckBox.valueChanged(addressMap.getBitReverse())
                || exceptionStatusField.valueChanged(addressMap
                        .getExceptionStatusRegister())
                || diagnosticField.valueChanged(addressMap
                        .getDiagnosticRegister())
                || coilBaseField.valueChanged(addressMap.getCoilMap().getBase())
                || coilSizeField.valueChanged(addressMap.getCoilMap().getSize())
                || discreteBaseField.valueChanged(addressMap.getDiscreteInputMap()
                        .getBase())
                || discreteSizeField.valueChanged(addressMap.getDiscreteInputMap()
                        .getSize())
                || holdingBaseField.valueChanged(addressMap.getHoldingRegisterMap()
                        .getBase())
                || holdingSizeField.valueChanged(addressMap.getHoldingRegisterMap()
                        .getSize())
                || inputBaseField.valueChanged(addressMap.getInputRegisterMap()
                        .getBase())
                || inputSizeField.valueChanged(addressMap.getInputRegisterMap()
                                .getSize());
    }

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
