/*
 * Builds a settings card whose three checkboxes edit the 32/64-bit value flags held in a
 * BigValueSettings model. Edits stay local until Apply builds a BigValueFlags from the checkboxes,
 * has the optional Registers check it, and writes it to the model; Reset, or any change to the
 * model, reloads the checkboxes. Apply and Reset are enabled only while the checkboxes differ from
 * the model, and a backend state change that is not stopped disables the checkboxes and both
 * buttons. Status listeners are notified when the button state or the status bar changes.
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

import uk.co.norrotec.event.Event;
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
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.ValueException;

/**
 * Displays the 32/64-bit values settings.
 */

public class BigValueSettingsPanel implements TreeCard {
    private final Frontend frontend;
    private final BigValueSettings bigValueSettings;
    /**
     * Notified through fireStatusChanged so a container can re-query hasUnappliedChanges and
     * hasError.
     */
    private final ValueEventSource statusListeners;
    private final WComponent<Boolean> endianCheckbox;
    private final WComponent<Boolean> wordRegCheckbox;
    private final WComponent<Boolean> wordCountCheckbox;
    private final JPanel outerPanel;
    private final StatusBar statusBar;
    private final JButton applyButton;
    private final JButton resetButton;
    /**
     * May be null; then Apply skips the register check and no register listener is added.
     */
    private final Registers registers;

    public BigValueSettingsPanel(Frontend frontend,
        BigValueSettings bigValueSettings, Registers registers) {
        // Checks that the panel is built on the event dispatch thread, since it creates Swing
        // components.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.bigValueSettings = bigValueSettings;
        this.registers = registers;
        statusListeners = new ValueEventSource();

        statusBar = new StatusBar("bigvalue", frontend.getHelpViewer());
        // Passes status bar changes, such as an error being shown or cleared, on to this panel's
        // own status listeners.
        statusBar.addStatusListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                fireStatusChanged();
            }
        });

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());

        JLabel label = Gui.createDialogHeading("32/64-bit Values");
        outerPanel.add(label, BorderLayout.NORTH);

        outerPanel.add(statusBar, BorderLayout.SOUTH);

        JPanel innerPanel = new JPanel();
        outerPanel.add(innerPanel, BorderLayout.CENTER);

        innerPanel.setLayout(new BorderLayout());

        ButtonPanel buttonPanel = new ButtonPanel();
        innerPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Shared by all three checkboxes: each edit clears the status message under this tag and
        // enables Apply and Reset only if the checkbox values now differ from the model, so
        // ticking a box and unticking it again disables them.
        ValueListener l = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                statusBar.clear("bvf3");
                setButtonsEnabled(valuesChanged());
            }
        };

        GridBagPanel gridBagPanel = new GridBagPanel();
        innerPanel.add(gridBagPanel, BorderLayout.CENTER);

        endianCheckbox = new WCheckBox("Little-endian", false);
        endianCheckbox.setToolTipText(
            "<html>Whether least-significant word (16 bit)"
            + "<br>of 32 and 64 bit values is sent first</html>");
        endianCheckbox.setMnemonic(KeyEvent.VK_L);
        gridBagPanel.addComponent(endianCheckbox);
        endianCheckbox.addValueListener(l);

        wordRegCheckbox = new WCheckBox("Word Registers", false);
        wordRegCheckbox.setToolTipText(
            "<html>Whether each 16-bit word of a value has its own address"
            + " (selected)<br>or a single address is used for the whole value"
            + " (unselected)</html>");
        wordRegCheckbox.setMnemonic(KeyEvent.VK_W);
        gridBagPanel.addComponent(wordRegCheckbox);
        wordRegCheckbox.addValueListener(l);

        wordCountCheckbox = new WCheckBox("Word Count", false);
        wordCountCheckbox.setToolTipText(
            "<html>Whether count in packet is number of 16-bit words (selected)"
            + "<br>or values (unselected)</html>");
        wordCountCheckbox.setMnemonic(KeyEvent.VK_C);
        gridBagPanel.addComponent(wordCountCheckbox);
        wordCountCheckbox.addValueListener(l);

        // If registers rejects the flags with a ValueException, the error is shown, the model
        // keeps its old value and the buttons stay as they were.
        applyButton = buttonPanel.addButton("Apply", null,
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        statusBar.clear("bvf4");
                        BigValueFlags bigValueFlags = buildBigValueFlags();
                        if (registers != null)
                            registers.checkBigValueFlags(bigValueFlags);
                        putValuesToModel();
                    }
                    catch (ValueException ex) {
                        statusBar.showException(ex);
                    }
                }
            });

        resetButton = buttonPanel.addButton("Reset", null,
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getValuesFromModel();
                }
            });
        resetButton.setMnemonic(KeyEvent.VK_R);

        buttonPanel.addButton(getHelpAction());

        // Checkboxes can be edited only while the backend is stopped; the buttons also need an
        // unapplied difference.
        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState backendState) {
                boolean enabled = backendState.isStopped;
                endianCheckbox.setEnabled(enabled);
                wordRegCheckbox.setEnabled(enabled);
                wordCountCheckbox.setEnabled(enabled);
                setButtonsEnabled(enabled && valuesChanged());
            }
        });

        // Any change to the model, including one made elsewhere, reloads the checkboxes and
        // discards unapplied edits here.
        bigValueSettings.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                getValuesFromModel();
            }
        });

        if (registers != null)
            registers.addValueListener(
                statusBar.getClearListener("bvf1"));

        // Loads the initial values last, after every field it uses has been assigned, and leaves
        // both buttons disabled.
        getValuesFromModel();
    }

    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    @Override
    public String getTag() {
        return "big_values";
    }

    @Override
    public String getName() {
        return "32/64-bit Values";
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("settings#big_values");
    }

    @Override
    public JButton getDefaultButton() {
        return applyButton;
    }

    @Override
    public void initialize() {
    }

    /**
     * Compares values, not whether a box was touched, so undone edits count as no change.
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
     * Fires a status change because hasUnappliedChanges may now give a different answer.
     */
    private void setButtonsEnabled(boolean enabled) {
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        fireStatusChanged();
    }

    /**
     * After copying the model's flags into the checkboxes, view and model agree, so both buttons
     * are disabled.
     */
    private void getValuesFromModel() {
        statusBar.clear("bvf2");
        BigValueFlags flags = bigValueSettings.getValue();
        endianCheckbox.setValue(flags.getLittleEndian());
        wordRegCheckbox.setValue(flags.getWordRegisters());
        wordCountCheckbox.setValue(flags.getWordCount());
        setButtonsEnabled(false);
    }

    private void putValuesToModel() {
        bigValueSettings.setValue(buildBigValueFlags());
        setButtonsEnabled(false);
    }

    /**
     * Argument order is little-endian, word registers, word count, matching the getters read in
     * getValuesFromModel.
     */
    private BigValueFlags buildBigValueFlags() {
        return new BigValueFlags(endianCheckbox.getValue(),
            wordRegCheckbox.getValue(), wordCountCheckbox.getValue());
    }

    private boolean valuesChanged() {
        return !buildBigValueFlags().equals(bigValueSettings.getValue());
    }

    private void fireStatusChanged() {
        statusListeners.fireValueChanged(this);
    }

    public void addStatusListener(ValueListener listener) {
        statusListeners.addListener(listener);
    }

    public void removeStatusListener(ValueListener listener) {
        statusListeners.removeListener(listener);
    }
}
