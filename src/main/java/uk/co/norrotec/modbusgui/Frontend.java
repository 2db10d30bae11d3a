/*
 * Declares what the GUI front end offers to its panels: backend state listeners, run and role
 * queries, the main frame, product, help viewer and actions, status bar, trace saving, panel
 * selection and a top-level entry point taking arguments.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.Action;

import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WFrame;

public interface Frontend {
    public abstract void addBackendStateListener(BackendState.Listener listener);
    public abstract void removeBackendStateListener(BackendState.Listener listener);
    public boolean isRunning();
    public boolean isStopped();
    public boolean isMaster();
    public boolean isSlave();
    public abstract WFrame getMainFrame();
    public Product getProduct();
    public HelpViewer getHelpViewer();
    public Action getHelpAction(String helpId);
    public StatusBar getStatusBar();
    public void saveTrace();
    public void selectPanel(String panelId);
    public void topLevel(String[] args);
}
