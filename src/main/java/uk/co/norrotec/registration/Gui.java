/*
 * Runs the registration window for a product: one frame whose CardLayout holds six cards, each a
 * step such as entering user details, fetching and entering a key, a purchase prompt, an expiry
 * reminder or a clock warning. Callers choose the first step with show(tag). Buttons on each card
 * then call show for the next step, so control moves from card to card inside one window. The
 * cards share the Details record, the parsed Key and the licence string through Gui's fields. The
 * flow ends in saveKey or the cancel action, which hide the window, mark registration started and
 * tell the callback whether the registration is full, unless cancel exits the program instead.
 */
package uk.co.norrotec.registration;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import uk.co.norrotec.util.Browser;

/**
 * Fields are set once in the constructor. The cards then read and write details, key and licence
 * during the flow, so a value stored on one card is seen by the next.
 */
class Gui {
    /**
     * Product number sent as the product query parameter when the Purchase button opens the
     * purchase page.
     */
    private int product;
    private String productName;
    /**
     * Registration record shared by every card. newUser and newCompany hold the entered values
     * until saveKey copies them into user and company, and status decides how cancel and saveKey
     * finish.
     */
    private Details details;
    /**
     * Key parsed by the most recent Register click. saveKey stores it in details, so it must be
     * set before saveKey runs.
     */
    private Key key;
    /**
     * Passed to getProductId when the key cards fill in their Product ID field.
     */
    private Details oldVersion;
    /**
     * Licence text entered on eval1 or full1. It starts empty, and full1 and full2 redisplay it,
     * so it carries across cards.
     */
    private String licence;
    private Registration.Callback callback;
    private JFrame dialog;
    private JRootPane rootPane;
    private Container contentPane;
    private CardLayout cardLayout;
    /**
     * Cards by tag. The same tag names the card in the CardLayout, so show can look a card up and
     * flip to it.
     */
    private Map<String, Card> cards;
    /**
     * Shared by the Cancel and No buttons, the Escape key and the window close button.
     */
    private Action cancelAction;

    Gui(
	    int product,
	    String productName,
	    Details details,
	    Details oldVersion,
	    Registration.Callback callback) {
	Card card;

	this.product = product;
	this.productName = productName;
	this.details = details;
	this.oldVersion = oldVersion;
	this.callback = callback;
	key = null;
	licence = "";
	// This is a plain JFrame, so show only makes it visible and returns without waiting for the
	// user to finish.
	dialog = new JFrame();
	// Loads the window icon from the root of the classpath.
	URL url = Gui.class.getClassLoader().getResource(
		"image/wings.png");
	dialog.setIconImage(new ImageIcon(url).getImage());
	dialog.setTitle(productName + " Registration - Northvale");
	contentPane = dialog.getContentPane();
	cardLayout = new CardLayout();
	contentPane.setLayout(cardLayout);

	// Exits the program unless the current registration is usable.
	cancelAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent event) {
		boolean full;
		boolean valid;

		// Status 2 or 4 counts as usable, and only 4 is reported to the callback as full. Any
		// other status ends the process with exit code 9 before anything is saved.
		dialog.setVisible(false);
		valid = details.status == 2
			|| details.status == 4;
		full = details.status == 4;
		if (!valid)
		    System.exit(9);
		// Saves only when details flags a pending write, then marks registration started before
		// handing control back through the callback.
		if (details.writeRequired)
		    Registration.saveRegistration(details);
		Registration.setStarted();
		callback.registered(full);
	    }
	};

	// Closing is routed through the window listener, so the close button follows the same rules as
	// Cancel instead of just disposing of the frame.
	dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	dialog.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		// cancelAction never reads its event, so passing null is enough.
		cancelAction.actionPerformed(null);
	    }
	});
	rootPane = dialog.getRootPane();
	// Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape run
	// cancelAction whichever field has focus.
	rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
	rootPane.getActionMap().put("cancel", cancelAction);

	// All cards are built here, before any is shown. Text worked out at construction time, such as
	// the reminder's day count, is therefore fixed when the Gui is created.
	cards = new HashMap<String, Card>();
	card = new Eval1Card();
	addCard(card);
	card = new Eval2Card();
	addCard(card);
	card = new Full1Card();
	addCard(card);
	card = new Full2Card();
	addCard(card);
	card = new RemindCard();
	addCard(card);
	card = new DateCard();
	addCard(card);
	// Packing after every card is added lets CardLayout size the window to the largest card, so
	// switching cards needs no resize. Passing null centres the frame on the screen.
	dialog.pack();
	dialog.setLocationRelativeTo(null);
    }

    /**
     * Registers the card under its tag in both the layout and the lookup map. The two must use the
     * same tag for show to work.
     */
    private void addCard(Card card) {
	contentPane.add(card.getPanel(), card.getTag());
	cards.put(card.getTag(), card);
    }

    /**
     * Switches to the card with the given tag and reruns its initialize, so fields, focus and the
     * default button reflect the current details. It then makes the window visible. An unknown tag
     * throws IllegalArgumentException. Calling this while the window is already open just flips
     * the card.
     */
    void show(String tag) {
	Card card;

	card = cards.get(tag);
	if (card == null)
	    throw new IllegalArgumentException("Bad tag: " + tag);
	cardLayout.show(contentPane, card.getTag());
	card.initialize();
	dialog.setVisible(true);
    }

    /**
     * Opens the web page with the given path and an already encoded query string, for example page
     * eval_register.php with query user=A&company=B. A URI that fails to parse opens nothing.
     */
    void browse(String page, String query) {
	try {
	    Browser.browse(new URI("https://northvale.example/" + page + "?"
		    + query));
	} catch (URISyntaxException ex) {
	}
    }

    /**
     * Trims one query value and form-encodes it as UTF-8, so spaces become + and & becomes %26.
     * For example, ' Jo & Co ' becomes Jo+%26+Co. UTF-8 is a standard charset, so the catch does
     * not run in practice.
     */
    String encodeParam(String str) {
	str = str.trim();
	try {
	    str = URLEncoder.encode(str, "UTF-8");
	} catch (UnsupportedEncodingException ex) {
	}
	return str;
    }

    /**
     * A licence is accepted when it starts with the two letters ac and Crypt.decrypt, given the
     * rest of the string and 'a', returns non-null. The prefix check is case-sensitive, so AC123
     * is rejected without calling decrypt.
     */
    public boolean isValidLicence(String str) {
	return str.startsWith("ac")
		&& Crypt.decrypt(str.substring(2), 'a') != null;
    }

    /**
     * Commits the key from the last Register click. It copies the entered names into the stored
     * user and company, stores the key, saves, and then acts on the status. Status 2 or 4 closes
     * the window and reports evaluation or full. Any other status keeps the window open, shows an
     * expiry message and moves to full1 so a licence can be bought.
     */
    private void saveKey() {
	details.user = details.newUser;
	details.company = details.newCompany;
	details.setKey(key);
	Registration.saveRegistration(details);
	switch (details.status) {
	case 2:
	    dialog.setVisible(false);
	    Registration.setStarted();
	    callback.registered(false);
	    break;

	case 4:
	    dialog.setVisible(false);
	    Registration.setStarted();
	    callback.registered(true);
	    break;

	default:
	    JOptionPane.showMessageDialog(dialog,
		    "Your evaluation period for\n" + productName
			    + " has expired.", "Error",
		    JOptionPane.ERROR_MESSAGE);
	    show("full1");
	    break;
	}
    }

    /**
     * Right-aligned row of buttons along the bottom of every card.
     */
    private class ButtonPanel extends JPanel {
	ButtonPanel() {
	    setLayout(new FlowLayout(FlowLayout.RIGHT));
	}

	JButton addButton(String text, ActionListener listener) {
	    JButton button;

	    button = new JButton(text);
	    // Mouse clicks do not take focus, so the caret stays in the text field the user was typing
	    // in.
	    button.setRequestFocusEnabled(false);
	    button.addActionListener(listener);
	    add(button);
	    return button;
	}
    }

    /**
     * Base constraints for one grid cell: no stretching, anchored top-left, with 2-pixel vertical
     * and 5-pixel horizontal padding. Callers may change the returned object before adding,
     * because GridBagLayout copies the constraints on add.
     */
    private static GridBagConstraints createConstraints(int x, int y) {
	GridBagConstraints gridBagConstraints;

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = x;
	gridBagConstraints.gridy = y;
	gridBagConstraints.gridwidth = 1;
	gridBagConstraints.gridheight = 1;
	gridBagConstraints.weightx = 0.0;
	gridBagConstraints.weighty = 0.0;
	gridBagConstraints.insets = new Insets(2, 5, 2, 5);
	gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	gridBagConstraints.fill = GridBagConstraints.NONE;
	return gridBagConstraints;
    }

    /**
     * Adds a label in column 0 and a 30-column text field in column 1 of row y. The field is wired
     * so the card's fieldChanged runs on every text change, on Enter, and when focus leaves for
     * good. Read-only fields get the same listeners, because their text changes when a card's
     * initialize fills them.
     */
    private JTextField addField(
	    String label,
	    JPanel panel,
	    int y,
	    boolean editable,
	    final FieldListener listener) {
	GridBagConstraints gridBagConstraints;
	JLabel jLabel;
	final JTextField jTextField;

	jLabel = new JLabel(label);
	jTextField = new JTextField(30);
	jTextField.setEditable(editable);
	jLabel.setLabelFor(jTextField);

	gridBagConstraints = createConstraints(0, y);
	panel.add(jLabel, gridBagConstraints);

	// Reusing one constraints object for the field works because the label's copy was already
	// taken.
	gridBagConstraints.gridx = 1;
	panel.add(jTextField, gridBagConstraints);

	jTextField.getDocument().addDocumentListener(new DocumentListener() {
	    public void changedUpdate(DocumentEvent event) {
		listener.fieldChanged();
	    }

	    public void insertUpdate(DocumentEvent event) {
		listener.fieldChanged();
	    }

	    public void removeUpdate(DocumentEvent event) {
		listener.fieldChanged();
	    }
	});

	jTextField.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent event) {
		listener.fieldChanged();
	    }
	});

	// Temporary focus loss, such as when another window briefly takes focus, is ignored. Only a
	// permanent move away from the field re-checks the card.
	jTextField.addFocusListener(new FocusListener() {
	    public void focusGained(FocusEvent event) {
	    }

	    public void focusLost(FocusEvent event) {
		if (event.isTemporary())
		    return;
		listener.fieldChanged();
	    }
	});

	return jTextField;
    }

    /**
     * Adds a text block across both columns of row y. The <html> prefix makes JLabel honour the
     * <br> breaks, and the leading <br> puts a blank line above the text.
     */
    private void addText(JPanel panel, int y, String text) {
	GridBagConstraints gridBagConstraints;
	JLabel jLabel;

	jLabel = new JLabel("<html><br>" + text);
	gridBagConstraints = createConstraints(0, y);
	gridBagConstraints.gridwidth = 2;
	panel.add(jLabel, gridBagConstraints);
    }

    /**
     * Adds a button in column 1 of row y, pushed to the right edge of the cell, for actions placed
     * inside the form rather than in the bottom button row.
     */
    private JButton addButton(
	    JPanel panel,
	    int y,
	    String text,
	    ActionListener listener) {
	GridBagConstraints gridBagConstraints;
	JButton button;

	button = new JButton(text);
	button.setRequestFocusEnabled(false);
	button.addActionListener(listener);

	gridBagConstraints = createConstraints(1, y);
	gridBagConstraints.anchor = GridBagConstraints.EAST;
	panel.add(button, gridBagConstraints);

	return button;
    }

    /**
     * First step for a new user: collects user, company and an optional licence. A licence that
     * passes isValidLicence leads to full2. An empty or rejected licence leads to eval2 for an
     * evaluation key.
     */
    private class Eval1Card implements Card, FieldListener {
	private JPanel outerPanel;
	private JButton applyButton;
	private JTextField userField;
	private JTextField companyField;
	private JTextField licenceField;

	Eval1Card() {
	    ButtonPanel buttonPanel;
	    JPanel formPanel;
	    int y;

	    outerPanel = new JPanel();
	    outerPanel.setLayout(new BorderLayout());

	    buttonPanel = new ButtonPanel();
	    outerPanel.add(buttonPanel, BorderLayout.SOUTH);

	    formPanel = new JPanel();
	    outerPanel.add(formPanel, BorderLayout.CENTER);

	    formPanel.setLayout(new GridBagLayout());

	    y = 0;
	    addText(
		    formPanel,
		    y,
		    "Before you can use " + productName + " you need to obtain a<br>"
			    + "registration key (evaluation keys are free).<br><br>"
			    + "Please enter your name and company name (enter 'None'<br>"
			    + "for the company name if you are a private individual).<br><br>"
			    + "If you have purchased a licence, enter the licence number.<br><br>"
			    + "If you want an evaluation key, leave the licence field empty.<br><br>"
			    + "Then click the 'Continue' button.<br><br>");

	    y++;
	    userField = addField("User", formPanel, y, true, this);

	    y++;
	    companyField = addField("Company", formPanel, y, true, this);

	    y++;
	    licenceField = addField("Licence", formPanel, y, true, this);

	    y++;
	    applyButton = buttonPanel.addButton("Continue", new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    // Values are trimmed and written into details before the check, so even a rejected
		    // attempt leaves them there for the next card's initialize.
		    details.newUser = userField.getText().trim();
		    details.newCompany = companyField.getText().trim();
		    licence = licenceField.getText().trim();
		    if (details.newUser.equals("") || details.newCompany.equals("")) {
			JOptionPane.showMessageDialog(dialog,
				"You must enter a user name and a company name",
				"Error", JOptionPane.ERROR_MESSAGE);
			return;
		    }
		    // The names are saved before moving on, so they survive if the program is closed
		    // before a key is entered.
		    Registration.saveRegistration(details);
		    if (!licence.equals("") && isValidLicence(licence))
			show("full2");
		    else
			show("eval2");
		}
	    });
	    // Disabled until fieldChanged sees both user and company filled in.
	    applyButton.setEnabled(false);
	    buttonPanel.addButton("Cancel", cancelAction);
	}

	public void initialize() {
	    // setText fires document events, so fieldChanged reruns and the Continue button follows
	    // the restored values. The licence field is not refilled here.
	    userField.setText(details.newUser);
	    companyField.setText(details.newCompany);
	    userField.requestFocusInWindow();
	    rootPane.setDefaultButton(applyButton);
	}

	/**
	 * Continue is enabled only when user and company are non-blank after trimming. The licence is
	 * optional on this card.
	 */
	public void fieldChanged() {
	    String user;
	    String company;

	    user = userField.getText().trim();
	    company = companyField.getText().trim();
	    applyButton.setEnabled(!user.equals("") && !company.equals(""));
	}

	public JPanel getPanel() {
	    return outerPanel;
	}

	public String getTag() {
	    return "eval1";
	}

	public boolean isEnabled() {
	    return true;
	}

	public boolean hasUnappliedChanges() {
	    return false;
	}

	public boolean hasError() {
	    return false;
	}
    }

    /**
     * Evaluation key step: shows the names and product ID read-only, opens the evaluation
     * registration page with them, and accepts the key the user types back.
     */
    private class Eval2Card implements Card, FieldListener {
	private JPanel outerPanel;
	private JButton getKeyButton;
	private JButton applyButton;
	private JTextField userField;
	private JTextField companyField;
	private JTextField idField;
	private JTextField keyField;

	Eval2Card() {
	    ButtonPanel buttonPanel;
	    JPanel formPanel;
	    int y;

	    outerPanel = new JPanel();
	    outerPanel.setLayout(new BorderLayout());

	    buttonPanel = new ButtonPanel();
	    outerPanel.add(buttonPanel, BorderLayout.SOUTH);

	    formPanel = new JPanel();
	    outerPanel.add(formPanel, BorderLayout.CENTER);

	    formPanel.setLayout(new GridBagLayout());

	    y = 0;
	    userField = addField("User", formPanel, y, false, this);

	    y++;
	    companyField = addField("Company", formPanel, y, false, this);

	    y++;
	    idField = addField("Product ID", formPanel, y, false, this);

	    y++;
	    addText(
		    formPanel,
		    y,
		    "Please click 'Get key' to go to the registration page of the<br>"
			    + "Northvale web site (https://northvale.example/eval_register.php)<br>"
			    + "and use the details displayed above to obtain a<br>"
			    + "registration key.<br>");

	    y++;
	    getKeyButton = addButton(formPanel, y, "Get key",
		    new ActionListener() {
			public void actionPerformed(ActionEvent event) {
			    String query;

			    // For example, user 'Jo Smith', company 'None' and ID X1 give
			    // user=Jo+Smith&company=None&code=X1.
			    query = "user="
				    + encodeParam(userField.getText()) + "&"
				    + "company="
				    + encodeParam(companyField.getText())
				    + "&"
				    + "code="
				    + encodeParam(idField.getText());
			    browse("eval_register.php", query);
			}
		    });

	    y++;
	    addText(formPanel, y,
		    "Enter the registration key below and then click 'Register'.<br>");

	    y++;
	    keyField = addField("Key", formPanel, y, true, this);

	    y++;
	    applyButton = buttonPanel.addButton("Register", new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    String text;

		    text = keyField.getText().trim();
		    if (text.equals("")) {
			JOptionPane.showMessageDialog(dialog,
				"You must enter a registration key",
				"Error", JOptionPane.ERROR_MESSAGE);
			return;
		    }
		    // Key.create returns null for text it cannot parse. A parsed key must also pass
		    // isValid against the pending names before anything is stored.
		    key = Key.create(text);
		    if (key == null
			    || !key.isValid(details, details.newUser,
				    details.newCompany)) {
			JOptionPane.showMessageDialog(dialog, "Invalid key",
				"Error", JOptionPane.ERROR_MESSAGE);
			return;
		    }
		    // A key whose checkDate fails goes to the date card, from which the user can still
		    // continue into saveKey or cancel.
		    if (key.checkDate())
			saveKey();
		    else
			show("date");
		}
	    });
	    applyButton.setEnabled(false);
	    buttonPanel.addButton("Cancel", cancelAction);
	}

	/**
	 * Focus goes to the key field, but Get key is the default button, so Enter opens the page
	 * until a key is typed.
	 */
	public void initialize() {
	    userField.setText(details.newUser);
	    companyField.setText(details.newCompany);
	    idField.setText(details.getProductId(oldVersion));
	    keyField.requestFocusInWindow();
	    rootPane.setDefaultButton(getKeyButton);
	}

	/**
	 * Both the enabled state and the default button follow whether the key field has non-blank
	 * text. Enter therefore fetches a key when the field is empty and registers when it is not.
	 */
	public void fieldChanged() {
	    String text;

	    text = keyField.getText().trim();
	    applyButton.setEnabled(!text.equals(""));
	    rootPane.setDefaultButton(text.equals("") ? getKeyButton
		    : applyButton);
	}

	public JPanel getPanel() {
	    return outerPanel;
	}

	public String getTag() {
	    return "eval2";
	}

	public boolean isEnabled() {
	    return true;
	}

	public boolean hasUnappliedChanges() {
	    return false;
	}

	public boolean hasError() {
	    return false;
	}
    }

    /**
     * Expiry reminder: Yes moves to full1 to buy a licence, and No runs cancelAction, which
     * carries on with the current registration if its status allows.
     */
    private class RemindCard implements Card {
	private JPanel outerPanel;
	private JButton yesButton;

	RemindCard() {
	    ButtonPanel buttonPanel;
	    JPanel formPanel;
	    int y;

	    outerPanel = new JPanel();
	    outerPanel.setLayout(new BorderLayout());

	    buttonPanel = new ButtonPanel();
	    outerPanel.add(buttonPanel, BorderLayout.SOUTH);

	    formPanel = new JPanel();
	    outerPanel.add(formPanel, BorderLayout.CENTER);

	    formPanel.setLayout(new GridBagLayout());

	    y = 0;
	    // Read once, when the Gui is built. For example, 5 gives 'will expire in 5 days.', while
	    // 1, 0 or a negative number gives 'will expire today.'
	    int daysLeft = details.daysLeft();
	    addText(formPanel, y, "Your evaluation period for " + productName
		    + "<br>" + "will expire "
		    + (daysLeft <= 1 ? "today."
			    : ("in " + daysLeft + " days.<br>")) + "<br>"
		    + "To continue using " + productName + " after the<br>"
		    + " evaluation period, you need to purchase<br>"
		    + " a product licence.<br>" + "<br>"
		    + "Do you want to purchase a licence now?<br>");

	    y++;
	    yesButton = buttonPanel.addButton("Yes", new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    show("full1");
		}
	    });
	    buttonPanel.addButton("No", cancelAction);
	}

	public void initialize() {
	    rootPane.setDefaultButton(yesButton);
	}

	public JPanel getPanel() {
	    return outerPanel;
	}

	public String getTag() {
	    return "remind";
	}

	public boolean isEnabled() {
	    return true;
	}

	public boolean hasUnappliedChanges() {
	    return false;
	}

	public boolean hasError() {
	    return false;
	}
    }

    /**
     * Warns that the computer clock may be wrong after a key's checkDate fails. Continue still
     * commits the key through saveKey.
     */
    private class DateCard implements Card {
	private JPanel outerPanel;
	private JButton continueButton;
	private JButton cancelButton;

	DateCard() {
	    ButtonPanel buttonPanel;
	    JPanel formPanel;
	    int y;

	    outerPanel = new JPanel();
	    outerPanel.setLayout(new BorderLayout());

	    buttonPanel = new ButtonPanel();
	    outerPanel.add(buttonPanel, BorderLayout.SOUTH);

	    formPanel = new JPanel();
	    outerPanel.add(formPanel, BorderLayout.CENTER);

	    formPanel.setLayout(new GridBagLayout());

	    y = 0;
	    addText(
		    formPanel,
		    y,
		    "The date on your computer may be set incorrectly.<br><br>"
			    + "If you do not correct the date before continuing,<br>"
			    + "the evaluation period may be affected.<br>");

	    y++;
	    continueButton = buttonPanel.addButton("Continue",
		    new ActionListener() {
			public void actionPerformed(ActionEvent event) {
			    saveKey();
			}
		    });
	    cancelButton = buttonPanel.addButton("Cancel", cancelAction);
	}

	/**
	 * Cancel is the default button, so pressing Enter here does not commit the key.
	 */
	public void initialize() {
	    rootPane.setDefaultButton(cancelButton);
	}

	public JPanel getPanel() {
	    return outerPanel;
	}

	public String getTag() {
	    return "date";
	}

	public boolean isEnabled() {
	    return true;
	}

	public boolean hasUnappliedChanges() {
	    return false;
	}

	public boolean hasError() {
	    return false;
	}
    }

    /**
     * Licence step: offers the purchase page, then collects names and a licence number. A licence
     * passing isValidLicence leads to full2, and any other licence leads to eval2.
     */
    private class Full1Card implements Card, FieldListener {
	private JPanel outerPanel;
	private JButton purchaseButton;
	private JButton applyButton;
	private JTextField userField;
	private JTextField companyField;
	private JTextField licenceField;

	Full1Card() {
	    ButtonPanel buttonPanel;
	    JPanel formPanel;
	    int y;

	    outerPanel = new JPanel();
	    outerPanel.setLayout(new BorderLayout());

	    buttonPanel = new ButtonPanel();
	    outerPanel.add(buttonPanel, BorderLayout.SOUTH);

	    formPanel = new JPanel();
	    outerPanel.add(formPanel, BorderLayout.CENTER);

	    formPanel.setLayout(new GridBagLayout());

	    y = 0;
	    addText(formPanel, y, "To continue using " + productName
		    + " after the evaluation<br>"
		    + "period, you need to purchase a licence.<br>"
		    + "Please click 'Purchase' to go to the purchase page of the<br>"
		    + "Northvale web site (https://northvale.example/purchase.php).<br>");

	    y++;
	    purchaseButton = addButton(formPanel, y, "Purchase",
		    new ActionListener() {
			public void actionPerformed(ActionEvent event) {
			    String query;

			    // Only the product number is sent. The purchase page gets no user details.
			    query = "product=" + product;
			    browse("purchase.php", query);
			}
		    });

	    y++;
	    addText(
		    formPanel,
		    y,
		    "When you have received your licence number,<br>"
			    + "enter your name, company name (enter 'None' for<br>"
			    + "the company name if you are a private individual)<br>"
			    + "and licence number below, and click the 'Continue'<br>"
			    + "button.<br><br>");

	    y++;
	    userField = addField("User", formPanel, y, true, this);

	    y++;
	    companyField = addField("Company", formPanel, y, true, this);

	    y++;
	    licenceField = addField("Licence", formPanel, y, true, this);

	    y++;
	    applyButton = buttonPanel.addButton("Continue", new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    details.newUser = userField.getText().trim();
		    details.newCompany = companyField.getText().trim();
		    licence = licenceField.getText().trim();
		    // Unlike eval1, this card requires a licence as well as both names.
		    if (details.newUser.equals("")
			    || details.newCompany.equals("")
			    || licence.equals("")) {
			JOptionPane
				.showMessageDialog(
					dialog,
					"You must enter a user name, a company name, and the licence number",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		    }
		    Registration.saveRegistration(details);
		    if (!licence.equals("") && isValidLicence(licence))
			show("full2");
		    else
			show("eval2");
		}
	    });
	    buttonPanel.addButton("Cancel", cancelAction);
	}

	public void initialize() {
	    userField.setText(details.newUser);
	    companyField.setText(details.newCompany);
	    // Restores the licence from an earlier attempt, so text typed on eval1 or on an earlier
	    // visit here reappears.
	    licenceField.setText(licence);
	    userField.requestFocusInWindow();
	    rootPane.setDefaultButton(purchaseButton);
	}

	/**
	 * The local licence variable shadows the Gui field, so checking here never changes the shared
	 * value. Continue is enabled, and becomes the default button, only when all three fields are
	 * non-blank. Otherwise Enter opens the purchase page.
	 */
	public void fieldChanged() {
	    String user;
	    String company;
	    String licence;
	    boolean complete;

	    user = userField.getText().trim();
	    company = companyField.getText().trim();
	    licence = licenceField.getText().trim();
	    complete = !user.equals("") && !company.equals("")
		    && !licence.equals("");
	    applyButton.setEnabled(complete);
	    rootPane.setDefaultButton(complete ? applyButton : purchaseButton);
	}

	public JPanel getPanel() {
	    return outerPanel;
	}

	public String getTag() {
	    return "full1";
	}

	public boolean isEnabled() {
	    return true;
	}

	public boolean hasUnappliedChanges() {
	    return false;
	}

	public boolean hasError() {
	    return false;
	}
    }

    /**
     * Full key step: shows the names, licence and product ID read-only, opens the full
     * registration page with all four, and accepts the key the user types back.
     */
    private class Full2Card implements Card, FieldListener {
	private JPanel outerPanel;
	private JButton getKeyButton;
	private JButton applyButton;
	private JTextField userField;
	private JTextField companyField;
	private JTextField licenceField;
	private JTextField idField;
	private JTextField keyField;

	Full2Card() {
	    ButtonPanel buttonPanel;
	    JPanel formPanel;
	    int y;

	    outerPanel = new JPanel();
	    outerPanel.setLayout(new BorderLayout());

	    buttonPanel = new ButtonPanel();
	    outerPanel.add(buttonPanel, BorderLayout.SOUTH);

	    formPanel = new JPanel();
	    outerPanel.add(formPanel, BorderLayout.CENTER);

	    formPanel.setLayout(new GridBagLayout());

	    y = 0;
	    userField = addField("User", formPanel, y, false, this);

	    y++;
	    companyField = addField("Company", formPanel, y, false, this);

	    y++;
	    licenceField = addField("Licence", formPanel, y, false, this);

	    y++;
	    idField = addField("Product ID", formPanel, y, false, this);

	    y++;
	    addText(
		    formPanel,
		    y,
		    "Please click 'Get key' to go to the registration page of the<br>"
			    + "Northvale web site (https://northvale.example/full_register.php)<br>"
			    + "and use the details displayed above to obtain a full<br>"
			    + "registration key.<br>");

	    y++;
	    getKeyButton = addButton(formPanel, y, "Get key",
		    new ActionListener() {
			public void actionPerformed(ActionEvent event) {
			    String query;

			    query = "user="
				    + encodeParam(userField.getText()) + "&"
				    + "company="
				    + encodeParam(companyField.getText())
				    + "&"
				    + "code="
				    + encodeParam(idField.getText())
				    + "&"
				    + "licence="
				    + encodeParam(licenceField.getText());
			    browse("full_register.php", query);
			}
		    });

	    y++;
	    addText(formPanel, y,
		    "Enter the full registration key below and then click 'Register'.<br>");

	    y++;
	    keyField = addField("Key", formPanel, y, true, this);

	    y++;
	    applyButton = buttonPanel.addButton("Register", new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    String text;

		    text = keyField.getText().trim();
		    if (text.equals("")) {
			JOptionPane
				.showMessageDialog(dialog,
					"You must enter a registration key",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		    }
		    key = Key.create(text);
		    if (key == null
			    || !key.isValid(details, details.newUser,
				    details.newCompany)) {
			JOptionPane.showMessageDialog(dialog, "Invalid key",
				"Error", JOptionPane.ERROR_MESSAGE);
			return;
		    }
		    // A key that is neither full nor manual is refused unless details.status is 2.
		    if (!(key.isFullLicence() || key.isManual())) {
			if (details.status != 2) {
			    JOptionPane
				    .showMessageDialog(
					    dialog,
					    "Your evaluation period for\nthis product has expired.",
					    "Error",
					    JOptionPane.ERROR_MESSAGE);
			    return;
			}
			// When its expiry differs from the stored key's, the window closes and the existing
			// registration carries on as evaluation without storing the new key. When the expiries
			// match, the flow falls through to the date check and saveKey.
			if (key.expiry != details.key.expiry) {
			    dialog.setVisible(false);
			    if (details.writeRequired)
				Registration.saveRegistration(details);
			    Registration.setStarted();
			    callback.registered(false);
			    return;
			}
		    }
		    if (key.checkDate())
			saveKey();
		    else
			show("date");
		}
	    });
	    buttonPanel.addButton("Cancel", cancelAction);
	}

	/**
	 * Copies the shared values into the read-only fields on every show, so they match what eval1
	 * or full1 just stored.
	 */
	public void initialize() {
	    userField.setText(details.newUser);
	    companyField.setText(details.newCompany);
	    licenceField.setText(licence);
	    idField.setText(details.getProductId(oldVersion));
	    keyField.requestFocusInWindow();
	    rootPane.setDefaultButton(getKeyButton);
	}

	/**
	 * Same rule as eval2: Register is enabled, and becomes the default button, only while the key
	 * field holds non-blank text.
	 */
	public void fieldChanged() {
	    boolean hasKey;

	    hasKey = !keyField.getText().trim().equals("");
	    applyButton.setEnabled(hasKey);
	    rootPane.setDefaultButton(hasKey ? applyButton : getKeyButton);
	}

	public JPanel getPanel() {
	    return outerPanel;
	}

	public String getTag() {
	    return "full2";
	}

	public boolean isEnabled() {
	    return true;
	}

	public boolean hasUnappliedChanges() {
	    return false;
	}

	public boolean hasError() {
	    return false;
	}
    }

    /**
     * Contract for each step: getTag names it for show and the CardLayout, getPanel supplies the
     * component to flip to, and initialize runs on every show to refresh fields, focus and the
     * default button.
     */
    private interface Card {
	public String getTag();

	public JPanel getPanel();

	public void initialize();
    }

    /**
     * Callback that addField wires to a text field's edits, its Enter key and its permanent focus
     * loss.
     */
    private interface FieldListener {
	public void fieldChanged();
    }
}
