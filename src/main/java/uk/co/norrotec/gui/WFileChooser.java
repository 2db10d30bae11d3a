/*
 * Runs a modal JFileChooser inside the application's own dialog, with a status bar that reports
 * why a chosen file is refused. The three public choose methods set the open, save or append mode
 * and then share chooseFile. chooseFile shows the dialog and returns the file that the handlers
 * stored in selectedFile before hiding it. On approval, checkPermission applies the rules for the
 * current mode, and it keeps the dialog open with an error, or with an existing-file warning that
 * offers an Overwrite action.
 */
package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/** File chooser dialog. */
public class WFileChooser {
  private final JFileChooser fileChooser;
  private final WDialog dialog;
  private final WWindow parent;
  private final StatusBar statusBar;

  /**
   * Reset to null before every showing, so any path that closes the dialog without setting it
   * reads as a cancel.
   */
  private File selectedFile;  // the selected file or null if cancelled
  /**
   * The selection present when the dialog opened; approving that same existing file in save mode
   * needs no overwrite warning.
   */
  private File lastSelectedFile;
  /**
   * At most one of saving and appending is set, and only through the three choose methods; neither
   * set means open mode.
   */
  private boolean saving;
  private boolean appending;
  private final Action overwriteAction;

  /** Create a file chooser dialog box.
   * @param parent The parent window
   */
  public WFileChooser(WWindow parent) {
    this(parent, null);
  }

  /** Create a file chooser dialog box.
   * @param parent The parent window
   * @param accessory The accessory component for the chooser
   */
  public WFileChooser(WWindow parent, JComponent accessory) {
    this.parent = parent;
    selectedFile = null;
    lastSelectedFile = null;
    saving = false;
    appending = false;

    statusBar = new StatusBar("fc");
    dialog = WDialog.createModal(parent);
    Container contentPane = dialog.getContentPane();
    // Changing the directory or the selection clears the status bar, so an old error or overwrite
    // warning does not stay on screen.
    fileChooser = new JFileChooser() {
      @Override
      public void setCurrentDirectory(File directory) {
        statusBar.clear();
        super.setCurrentDirectory(directory);
      }

      @Override
      public void setSelectedFile(File file) {
        statusBar.clear();
        super.setSelectedFile(file);
      }
    };

    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

    if (accessory != null)
      fileChooser.setAccessory(accessory);

    contentPane.add(fileChooser, BorderLayout.CENTER);
    contentPane.add(statusBar, BorderLayout.SOUTH);
    dialog.pack();

    // Offered only with the "File exists" warning, which comes after the write check has passed,
    // so the file is accepted here without running checkPermission again.
    overwriteAction = new AbstractAction("Overwrite") {
      public void actionPerformed(ActionEvent event) {
        selectedFile = fileChooser.getSelectedFile();

        // Close the dialog box
        dialog.setVisible(false);
      }
    };

    overwriteAction.putValue(Action.SHORT_DESCRIPTION, "Overwrite the file");
    overwriteAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);

    fileChooser.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        if (command.equals(JFileChooser.APPROVE_SELECTION)) {
          File file = fileChooser.getSelectedFile();

          // With no selection an approve does nothing, and the dialog stays open.
          if (file == null)
            return;  // don't close dialog

          if (!checkPermission(file))
            return;  // don't close dialog

          selectedFile = file;

          // Close the dialog box
          dialog.setVisible(false);
        } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
          // A cancel leaves selectedFile null, which chooseFile returns as the cancelled result.
          assert selectedFile == null;

          // Close the dialog box
          dialog.setVisible(false);
        }
      }
    });

    // Add shortcuts (for when focus isn't in the file chooser)
    Gui.addShortCut(dialog.getRootPane(), "ESCAPE_KEY", 
      KeyEvent.VK_ESCAPE, 0, new AbstractAction() {
        // Escape closes the dialog even when focus is outside the chooser, and its result reads as
        // a cancel.
        public void actionPerformed(ActionEvent event) {
          assert selectedFile == null;

          // Cancel by closing the dialog box
          dialog.setVisible(false);
        }
    });
  }

  /** Check whether the selected file satisfies the permissions
   * required for the mode (open/save/append).
   * @param file The file
   * @return true to accept the file (close the dialog box);
   *         false to keep the dialog open
   */
  private boolean checkPermission(File file) {
    statusBar.clear();

    // In save and append modes the file must be writable if it exists, or its parent directory
    // must be writable if it does not.
    if (saving || appending) {
      if (file.exists()) {
        if (!file.canWrite()) {
          statusBar.showError("Can't write to file: Permission denied");
          return false;  // keep the dialog open
        }
      } else {  // file doesn't exist (yet)
        // The absolute form is used so that a bare relative name still has a parent directory to
        // test.
        File parent = file.getAbsoluteFile().getParentFile();

        // The parent directory may be null
        if (parent != null && !parent.canWrite()) {
          statusBar.showError("Can't create file: Permission denied");
          return false;  // keep the dialog open
        }
      }
    }

    // For example, a default save.csv chosen through setSelectedFile that already exists is
    // accepted at once if the user approves it unchanged, but approving a different existing file
    // shows the warning.
    if (saving && file.exists() && !file.equals(lastSelectedFile)) {
      statusBar.showWarning("File exists", overwriteAction);
      return false;  // keep the dialog open
    }

    // Open mode needs an existing, readable file; append mode does not require the file to exist.
    if (!saving && !appending) {
      if (!file.exists()) {
        statusBar.showError("File does not exist");
        return false;  // keep the dialog open
      } else if (!file.canRead()) {
        statusBar.showError("Can't read file: Permission denied");
        return false;  // keep the dialog open
      }
    }

    return true;  // accept the file
  }

  /** Select a file; used mainly to set a default filename.
   * @param file The file to be marked as selected
   */
  public void setSelectedFile(File file) {
    fileChooser.setSelectedFile(file);
  }

  /** Run the file chooser dialog.
   * @param title The dialog title
   * @param button The approve button text (e.g. "Open", "Save")
   * @param tip The approve button tooltip
   * @return The open/save file, or null if the dialog was cancelled
   */
  private File chooseFile(String title, String button, String tip) {
    dialog.setTitle(title);
    fileChooser.setApproveButtonText(button);
    fileChooser.setApproveButtonToolTipText(tip);
    statusBar.clear();
    // Records the preselected file before showing the dialog, which the overwrite check compares
    // against.
    lastSelectedFile = fileChooser.getSelectedFile();
    selectedFile = null;
    // The result is read right after this call, so the code relies on setVisible(true) not
    // returning until a handler hides the dialog, as with a modal dialog.
    dialog.setVisible(true);

    return selectedFile;
  }

  /** Choose a file for loading (existing file)
   * @param title The dialog title
   * @param button The approve button text (e.g. "Open", "Save")
   * @param tip The approve button tooltip
   * @return The open file, or null if the dialog was cancelled
   */
  public File chooseLoadFile(String title, String button, String tip) {
    saving = false;
    appending = false;

    return chooseFile(title, button, tip);
  }

  /** Choose a file for saving (new or existing file)
   * @param title The dialog title
   * @param button The approve button text ("Save")
   * @param tip The approve button tooltip
   * @return The save file, or null if the dialog was cancelled
   */
  public File chooseSaveFile(String title, String button, String tip) {
    saving = true;
    appending = false;

    return chooseFile(title, button, tip);
  }

  /** Choose a file for appending (existing file)
   * @param title The dialog title
   * @param button The approve button text ("Save")
   * @param tip The approve button tooltip
   * @return The append file, or null if the dialog was cancelled
   */
  public File chooseAppendFile(String title, String button, String tip) {
    saving = false;
    appending = true;

    return chooseFile(title, button, tip);
  }
}
