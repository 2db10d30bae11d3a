/*
 * Builds the settings page for one Modbus link, showing an InterfaceSettings in a form and writing
 * the form back only on Apply. A card layout shows the TCP, UDP or serial sub-panel, and
 * selectPanel switches the card and points subPanel and subModel at the matching panel and
 * settings object, which checkValues, valuesChanged and putValuesToModel then use. Each edit runs
 * a listener that compares the form with the model to enable or disable Apply and Reset, and each
 * such change is passed to status listeners. Backend state changes enable the controls only when
 * the backend is stopped and in the right role, and model changes made elsewhere reload the form.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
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

public class InterfaceSettingsPanel implements TreeCard
{
   private static final int MIN_EOM_TIMEOUT = 1;
   private static final int MAX_EOM_TIMEOUT = 10000;

   private static final String[] PACKET_TYPE_TAGS = new String[] {
      "tcp",
      "rtu",
      "ascii"
   };

   /**
    * Listeners of this card's status, fired whenever the button state or the status bar changes.
    */
   private final ValueEventSource statusListeners;
   private final InterfaceSettings interfaceSettings;
   /**
    * Null when serial support is unavailable; selectPanel checks it before showing the serial
    * card.
    */
   private final SerialInterface serialInterface;

   private final String name;
   private final String helpLink;

   private final TcpInterfacePanel tcpPanel;
   private final UdpInterfacePanel udpPanel;
   private final SerialInterfacePanel serialPanel;

   /**
    * subPanel and subModel are switched together in selectPanel and must match, because subPanel
    * reads and writes subModel.
    */
   private SettingsSubPanel subPanel;
   private Object subModel;

   private final WComponent<String> interfaceSelector;
   private final WComponent<String> packetSelector;
   private final WComponent<Integer> eomTimeoutField;
   private final WComponent<Boolean> alwaysRespondCheckBox;
   private final JButton applyButton;
   private final JButton resetButton;

   private final JPanel interfacesPanel;
   private final JPanel outerPanel;
   private final JLabel interfaceLabel;
   private final Frontend frontend;
   private final boolean toMaster;
   private final StatusBar statusBar;

   public InterfaceSettingsPanel(
      Frontend frontend, boolean toMaster, 
      InterfaceSettings interfaceSettings, String name)
   {
      this(frontend, toMaster, interfaceSettings, name, 
         "settings#interface_settings");
   }

   public InterfaceSettingsPanel(
      Frontend frontend, boolean toMaster, 
      InterfaceSettings interfaceSettings, String name, String helpLink)
   {
      this.frontend = frontend;
      this.toMaster = toMaster;
      this.interfaceSettings = interfaceSettings;
      statusListeners = new ValueEventSource ();
      
      // With no name given, the heading is built from the role, so toMaster true gives "Interface
      // to Master".
      if (name == null)
         name = "Interface to " + (toMaster ? "Master" : "Slave");      
      this.name = name;
      this.helpLink = helpLink;
      
      // The bar's id is "interface-M" or "interface-S", and each change to its status is passed on
      // to this card's status listeners.
      statusBar = new StatusBar(
         "interface-" + (toMaster ? "M" : "S"), frontend.getHelpViewer());
      statusBar.addStatusListener(new ValueListener()
      {
         public void valueChanged (ValueEvent event)
         {
            fireStatusChanged ();
         }
      });
      
      outerPanel = new JPanel ();
      outerPanel.setLayout (new BorderLayout ());

      JLabel heading = Gui.createDialogHeading(name);
      outerPanel.add (heading, BorderLayout.NORTH);
      outerPanel.add (statusBar, BorderLayout.SOUTH);

      JPanel centerPanel = new JPanel ();
      outerPanel.add (centerPanel, BorderLayout.CENTER);
      centerPanel.setLayout (new BorderLayout());

      ButtonPanel buttonPanel = new ButtonPanel ();
      centerPanel.add (buttonPanel, BorderLayout.SOUTH);

      GridBagPanel settingsPanel = new GridBagPanel ();
      centerPanel.add (settingsPanel, BorderLayout.CENTER);

      SerialInterface serialInterf = interfaceSettings.getSerialInterface ();
      serialInterface = serialInterf;

      tcpPanel = new TcpInterfacePanel (frontend, toMaster, statusBar);
      udpPanel = new UdpInterfacePanel (frontend, toMaster, statusBar);
      serialPanel = new SerialInterfacePanel (frontend, statusBar);

      // Starts on TCP so subPanel is never null; the getValuesFromModel call at the end of the
      // constructor then selects the saved transport.
      subPanel = tcpPanel;
      subModel = interfaceSettings.getTcpSettings ();
      
      interfaceSelector = new WRadioButtons<String> (
         "Interface Type",
         new String[] { "tcp", "udp", "serial" },
         new String[] {
            tcpPanel.getName (), udpPanel.getName (), serialPanel.getName ()
         },
         interfaceSettings.getInterfaceTag (), false);
      interfaceSelector.setToolTipText ("Type of interface to device");
      interfaceSelector.setMnemonic (KeyEvent.VK_I);
      // A new transport choice switches the card and resets transport defaults, then buttons are
      // re-evaluated against the model.
      interfaceSelector.addValueListener (new ValueListener()
         {
            public void valueChanged (ValueEvent event)
            {
               selectPanel ();
               setButtonsEnabled (valuesChanged ());
            }
         }
      );
      
      // Shared by every other field: clears messages left by earlier checks and recomputes whether
      // Apply and Reset are needed.
      ValueListener refreshListener = new ValueListener ()
      {
         public void valueChanged (ValueEvent event)
         {
            statusBar.clear();
            setButtonsEnabled (valuesChanged ());
         }
      };
      
      packetSelector = new WRadioButtons<String> (
         "Packet Type", PACKET_TYPE_TAGS, 
         new String[] { "TCP", "RTU", "ASCII" },
         interfaceSettings.getPacketType (), false);
      packetSelector.setToolTipText ("Type of packet");
      packetSelector.setMnemonic (KeyEvent.VK_T);
      // Underlines the 'T' of "Packet Type": index 7 counts past the seven characters P, a, c, k,
      // e, t and the space, matching VK_T.
      packetSelector.getLabel ().setDisplayedMnemonicIndex (7);
      packetSelector.addValueListener (refreshListener);

      eomTimeoutField = new WIntegerField (
         statusBar, "EOM Timeout", MIN_EOM_TIMEOUT, MAX_EOM_TIMEOUT,
         interfaceSettings.getEomTimeout ());
      eomTimeoutField.setToolTipText (
         "Timeout for end-of-message (in milliseconds)");
      eomTimeoutField.setMnemonic (KeyEvent.VK_E);
      eomTimeoutField.setWidthChars(10);
      eomTimeoutField.addValueListener(refreshListener);

      alwaysRespondCheckBox = new WCheckBox(
         "Responses", toMaster ? "Always Respond" : "Always Responds",
         interfaceSettings.getAlwaysRespond ());
      alwaysRespondCheckBox.setToolTipText (toMaster ?
         "Whether to send response to broadcast requests," +
         " and use exceptions 10/11" :
         "Whether slave sends response to broadcast requests," +
         " and uses exceptions 10/11");
      alwaysRespondCheckBox.setMnemonic (KeyEvent.VK_A, 10);
      alwaysRespondCheckBox.addValueListener (refreshListener);
      
      interfaceLabel = new JLabel ("");

      interfacesPanel = new JPanel ();
      interfacesPanel.setLayout (new CardLayout ());

      // Card names must equal the interface tags, because selectPanel shows the card named by the
      // selector's value.
      interfacesPanel.add (tcpPanel.getPanel (), "tcp");
      tcpPanel.addValueListener (refreshListener);
      
      interfacesPanel.add (udpPanel.getPanel (), "udp");
      udpPanel.addValueListener (refreshListener);
      
      interfacesPanel.add (serialPanel.getPanel (), "serial");
      serialPanel.addValueListener (refreshListener);
      
      settingsPanel.addComponent (interfaceSelector);
      settingsPanel.addComponent (packetSelector);
            
      GridBagConstraints constraints = settingsPanel.createConstraints ();
      settingsPanel.add (eomTimeoutField.getLabel (), constraints);
      constraints.gridx = 1;
      settingsPanel.add (eomTimeoutField.getComponent (), constraints);

      settingsPanel.addComponent (alwaysRespondCheckBox);
            
      // Its text is set by selectPanel to the current sub-panel's name followed by a colon.
      settingsPanel.addComponent (interfaceLabel, new JLabel ());

      GridBagConstraints interfacesConstraints = 
         settingsPanel.createConstraints ();
      interfacesConstraints.gridwidth = 2;
      interfacesConstraints.insets = new Insets (0, 0, 0, 0);
      settingsPanel.add (interfacesPanel, interfacesConstraints);

      applyButton = buttonPanel.addButton (
         "Apply", null, new ActionListener ()
      {
	 public void actionPerformed (ActionEvent event)
         {
	    // Values reach the model only when every field and the current sub-panel pass their
	    // checks; otherwise nothing is stored.
	    if (checkValues ())
               putValuesToModel ();
	 }
      }
      );

      resetButton = buttonPanel.addButton(
         "Reset", null, new ActionListener()
      {
	 public void actionPerformed(ActionEvent event)
         {
	    getValuesFromModel();
	 }
      }
      );
      resetButton.setMnemonic(KeyEvent.VK_R);
      
      buttonPanel.addButton(getHelpAction());

      // A master-side panel is editable only while the backend acts as slave, and the reverse for
      // a slave-side panel. The common fields also need the backend stopped, while the sub-panels
      // get the full state to decide for themselves.
      frontend.addBackendStateListener (new BackendState.Listener ()
         {
            public void stateChanged (BackendState state)
            {
               boolean enabled = toMaster ? state.isSlave : state.isMaster;
               interfaceSelector.setEnabled (enabled && state.isStopped);
               packetSelector.setEnabled (enabled && state.isStopped);
               eomTimeoutField.setEnabled (enabled && state.isStopped);
               alwaysRespondCheckBox.setEnabled(enabled && state.isStopped);
               interfaceLabel.setEnabled (enabled && state.isStopped);
               tcpPanel.setEnabled (enabled, state);
               udpPanel.setEnabled (enabled, state);
               serialPanel.setEnabled (enabled, state);
               setButtonsEnabled (
                  enabled && state.isStopped && valuesChanged());
            }
         }
      );

      // Reloads the form whenever the settings fire, which includes this panel's own Apply and the
      // end of an XML load.
      interfaceSettings.addValueListener (new ValueListener ()
         {
            public void valueChanged (ValueEvent event)
            {
               getValuesFromModel ();
            }
         }
      );

      // Fills the form from the model and selects the saved transport's card.
      getValuesFromModel ();
   }

   public JPanel getPanel()
   {
      return (outerPanel);
   }
   
   public String getTag()
   {
      return (toMaster ? "master_interface" : "slave_interface");
   }
   
   public String getName()
   {
      return (name);
   }
   
   public Action getHelpAction()
   {
      return (frontend.getHelpAction(helpLink));
   }
   
   public JButton getDefaultButton()
   {
      return (applyButton);
   }
   
   public String getToolTipText()
   {
      return (null);
   }

   public void initialize ()
   {
   }
   
   /**
    * Same rule as the backend state listener, but taken from the frontend's current state.
    */
   public boolean isEnabled()
   {
      return (frontend.isStopped() &&
         (toMaster ? frontend.isSlave() : frontend.isMaster()));
   }
   
   public boolean hasUnappliedChanges()
   {
      return (valuesChanged());
   }
   
   public boolean hasError ()
   {
      return (statusBar.hasError ());
   }
   
   /**
    * Handles a transport choice. Serial without serial support shows a warning and moves the
    * selector back to the saved transport, or to tcp if the saved one is serial. Otherwise the
    * card switches and the packet type and always-respond flag get the transport's defaults: tcp
    * or udp gives "tcp" packets with always-respond on, serial gives "rtu" with it off.
    */
   private void selectPanel ()
   {
      String value = interfaceSelector.getValue ();
      statusBar.clear ();

      if (value.equals ("serial") && serialInterface == null)
      {
         statusBar.showWarning ("Serial comms not available");
         String interfaceTag = interfaceSettings.getInterfaceTag ();
         if (interfaceTag.equals("serial"))
            interfaceTag = "tcp";
         interfaceSelector.setValue (interfaceTag);
         return;
      }

      ((CardLayout)interfacesPanel.getLayout()).show (interfacesPanel, value);

      if (value.equals ("tcp"))
      {
         subPanel = tcpPanel;
         subModel = interfaceSettings.getTcpSettings ();
         alwaysRespondCheckBox.setValue(true);
         packetSelector.setValue ("tcp");
      }
      else if (value.equals ("udp"))
      {
         subPanel = udpPanel;
         subModel = interfaceSettings.getUdpSettings ();
         alwaysRespondCheckBox.setValue(true);
         packetSelector.setValue ("tcp");
      }
      else
      {
         subPanel = serialPanel;
         subModel = interfaceSettings.getSerialSettings ();
         alwaysRespondCheckBox.setValue(false);
         packetSelector.setValue ("rtu");
      }
      
      interfaceLabel.setText (subPanel.getName () + ":");
      // The sub-panel reloads from its settings object on every switch, so sub-panel edits not yet
      // applied are dropped.
      subPanel.getValuesFromModel (subModel);
      interfaceSettings.getInterface (value);
   }
   
   /**
    * Stops at the first field that fails, so later fields are not checked; only the sub-panel on
    * show is checked.
    */
   private boolean checkValues ()
   {
      if (!interfaceSelector.checkValue() ||
          !packetSelector.checkValue () ||
          !eomTimeoutField.checkValue() ||
          !alwaysRespondCheckBox.checkValue())
         return (false);
      if (!subPanel.checkValues ())
         return (false);
      return (true);
   }
   
   /**
    * Any change to the buttons' state is also reported to status listeners, since it alters
    * hasUnappliedChanges.
    */
   private void setButtonsEnabled(boolean enabled)
   {
      Gui.setEnabled(applyButton, enabled);
      Gui.setEnabled(resetButton, enabled);
      fireStatusChanged ();
   }
   
   /**
    * Order matters: selectPanel overwrites packet type and always-respond with transport defaults,
    * so the saved values are set after it and win. The buttons are then disabled because the form
    * matches the model.
    */
   private void getValuesFromModel ()
   {
      statusBar.clear();
      interfaceSelector.setValue (interfaceSettings.getInterfaceTag ());
      selectPanel ();
      packetSelector.setValue (interfaceSettings.getPacketType ());
      eomTimeoutField.setValue (interfaceSettings.getEomTimeout ());
      alwaysRespondCheckBox.setValue(interfaceSettings.getAlwaysRespond ());
      setButtonsEnabled(false);
   }
   
   /**
    * The setters do not notify, so one fireValueChanged follows all the writes; it runs the model
    * listener added in the constructor, which reloads the form from the model.
    */
   private void putValuesToModel ()
   {
      interfaceSettings.setInterface (interfaceSelector.getValue ());
      interfaceSettings.setPacketType (packetSelector.getValue ());
      interfaceSettings.setEomTimeout (eomTimeoutField.getValue().intValue ());
      interfaceSettings.setAlwaysRespond (alwaysRespondCheckBox.getValue ());
      subPanel.putValuesToModel (subModel);
      interfaceSettings.fireValueChanged ();
      setButtonsEnabled(false);
   }
   
   /**
    * Returns true at the first difference. Only the sub-panel on show is compared, so switching
    * tcp to serial counts as a change through the interface tag alone.
    */
   private boolean valuesChanged ()
   {
      if (!interfaceSettings.getInterfaceTag ().equals (
         interfaceSelector.getValue ()))
         return (true);
      if (!interfaceSettings.getPacketType ().equals (
         packetSelector.getValue ()))
         return (true);
      if (eomTimeoutField.valueChanged (interfaceSettings.getEomTimeout ()))
         return (true);
      if (alwaysRespondCheckBox.valueChanged(
         interfaceSettings.getAlwaysRespond()))
         return (true);
      if (subPanel.valuesChanged (subModel))
         return (true);
      return (false);
   }
   
   /**
    * Tells the hosting tree that this card's error or unapplied-change state may differ.
    */
   private void fireStatusChanged ()
   {
      statusListeners.fireValueChanged (this);
   }
   
   public void addStatusListener (ValueListener listener)
   {
      statusListeners.addListener (listener);
   }
   
   public void removeStatusListener (ValueListener listener)
   {
      statusListeners.removeListener (listener);
   }
}
