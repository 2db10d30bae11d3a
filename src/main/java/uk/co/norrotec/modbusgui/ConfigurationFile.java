/*
 * Loads and saves the settings as XML files picked in a file dialog, and reports progress and
 * errors on the status bar. Before a load, the current settings are saved to a temporary backup.
 * If reading or checking the new file fails, registers and commands are emptied and the backup is
 * reloaded. The backup is deleted afterwards in every case. The public load and save entry points
 * show the dialog, then queue the file work with EventQueue.invokeLater and show a wait cursor
 * only while that work runs.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class ConfigurationFile {

	/**
	 * One chooser serves both load and save, so the file remembered by a load also becomes the
	 * chooser's current selection for the next save dialog.
	 */
	private final WFileChooser		fileChooser;

	private final Settings			settings;
	/**
	 * May be null, so every use below checks it first.
	 */
	private final Registers			registers;
	private final Product			product;

	private final StatusBar			statusBar;
	private final Frontend			frontend;
	private final WFrame			mainFrame;

	/**
	 * Set up load, verify and save functions for configuration files.
	 * 
	 * @param settings
	 *            all settings
	 * @param product
	 *            name and version being run
	 * @param frontend
	 *            the front-end application
	 */
	public ConfigurationFile(Settings settings, Product product,
			Frontend frontend) {
		this.settings = settings;
		this.product = product;
		this.frontend = frontend;

		mainFrame = frontend.getMainFrame();
		statusBar = frontend.getStatusBar();
		registers = settings.getRegisters();

		fileChooser = new WFileChooser(mainFrame);
	}

	/**
	 * Try to load a configuration file. Throw an exception if it is invalid.
	 * 
	 * @param file
	 *            the configuration file to be loaded
	 * @throws ValueException
	 *             if the file contains invalid data
	 * @throws IOException
	 *             if there is a problem reading from the file
	 */
	private void loadConfigurationFile(File file) throws ValueException,
			IOException {
		// Errors from parsing or from invalid values are not caught here. Each caller decides
		// whether to restore a backup or ignore the failure.
		Xml.load("modsak", settings.getXmlLoader(statusBar), file);
	}

	/**
	 * Backup current configuration to a temporary file.
	 * 
	 * @return the temporary file, or null if the backup failed (in which case
	 *         the temporary file will be deleted).
	 */
	public File backupConfiguration() {
		try {
			File file = File.createTempFile(product.getName(), null);

			if (saveConfigurationFile(file)) {
				return file;
			}
			// The save failure has already been shown on the status bar, and the temporary file is
			// removed so only a successful backup survives.
			file.delete();
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Restore a configuration backup from a temporary file. Ignore any errors.
	 * 
	 * @param backup
	 *            temporary file containing the backup
	 */
	public void restoreConfiguration(File backup) {
		if (backup != null) {
			if (registers != null) {
				// Registers and commands are emptied before the backup is read, so entries from
				// the failed load don't stay next to the reloaded ones.
				registers.deleteAll();
			}
			settings.getCommands().deleteAll();

			try {
				// Errors are swallowed, and the caller shows the original load error afterwards.
				loadConfigurationFile(backup);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Try to load a configuration file. If there is an error restore the
	 * existing configuration from a backup created before the load attempt.
	 * 
	 * @param file
	 *            configuration file to be loaded
	 * @return true if and only if the load was successful.
	 */
	public boolean loadAndCheckConfigurationFile(File file) {
		fileChooser.setSelectedFile(file);
		// A null backup means the current settings could not be saved, so a failed load below then
		// has nothing to roll back to.
		File backup = backupConfiguration();

		try {
			loadConfigurationFile(file);

			if (registers != null) {
				// checkModel can throw ValueException, so a file that parses but yields an invalid
				// register model is rolled back like a parse error.
				registers.checkModel();
			}
		} catch (ValueException e) {
			// Restoring first and showing the error last leaves the load error as the final
			// message on the status bar.
			restoreConfiguration(backup);
			statusBar.showError("Can't load from " + file.getPath() + "\n"
					+ e.getMessage());
			return false;
		} catch (IOException e) {
			restoreConfiguration(backup);
			statusBar.showError("Can't load configuration\n"
					+ Exceptions.getMessage(e));
			return false;
		} finally {
			// Runs on success and on both failure paths, so no backup file is left behind.
			if (backup != null) {
				backup.delete();
			}
		}
		return true;
	}

	/**
	 * Display a dialog to choose a configuration file to load. If the user
	 * selects a file, load the configuration from it.
	 */
	public void loadConfiguration() {
		statusBar.clear("4");
		final File file = fileChooser.chooseLoadFile(product.getName()
				+ ": Load Configuration", "Load",
				"Load configuration from selected file");

		if (file != null) {
			statusBar.clear();
			statusBar.showMessage("Loading configuration ...");

			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// The cursor is reset in the finally block, so even an unchecked exception
					// from the load doesn't leave the wait cursor showing.
					mainFrame.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try {
						// "Done" is shown only on success; on failure the error from
						// loadAndCheckConfigurationFile stays visible.
						if (loadAndCheckConfigurationFile(file)) {
							statusBar.showMessage("Done");
						}
					} finally {
						mainFrame.setCursor(Cursor.getDefaultCursor());
					}
				}
			});
		}
	}

	/**
	 * Save the configuration.
	 * 
	 * @param file
	 *            file in which to save the configuration
	 * @return true if and only if the operation was successful
	 */
	private boolean saveConfigurationFile(File file) {
		try {
			// Only IOException is handled. The error is shown and false is returned, and both
			// saveConfiguration and backupConfiguration rely on that result.
			Xml.save("modsak", settings, file);
			return true;
		} catch (IOException e) {
			statusBar.showError("Can't save configuration\n"
					+ Exceptions.getMessage(e));
			return false;
		}
	}

	/**
	 * Display a dialog to choose a file in which to save the configuration.
	 */
	public void saveConfiguration() {
		statusBar.clear("5");
		final File file = fileChooser.chooseSaveFile(product.getName()
				+ ": Save Configuration", "Save",
				"Save configuration to selected file");

		if (file != null) {
			statusBar.clear();
			statusBar.showMessage("Saving configuration ...");

			EventQueue.invokeLater(new Runnable() {
				public void run() {
					mainFrame.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try {
						// As with loading, the file is written on a later event-queue turn, after
						// the "Saving" message has been posted.
						if (saveConfigurationFile(file)) {
							statusBar.showMessage("Done");
						}
					} finally {
						mainFrame.setCursor(Cursor.getDefaultCursor());
					}
				}
			});
		}
	}
}
