package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;

/**
 * A snapshot of the state of the backend.
 */
public class BackendState {

    /**
     * Listener for updates to the backend state.
     * <p>
     * Listeners are notified on the event thread.
     * </p>
     */
    public interface Listener extends EventListener {

        /**
         * @param state
         *            the new state (a snapshot)
         */
        public void stateChanged(BackendState state);
    }
    
    /**
     * Maintains a list of listeners, and allows other objects to report state
     * changes to the listeners.
     */
    public static class Source {
        
        /**
         * Guarded by the Source's monitor in addListener, removeListener and reportState.
         */
        private List<Listener> listeners = new LinkedList<>();
        
        /**
         * @param listener
         *            The listener to add
         */
        public synchronized void addListener(Listener listener) {
            listeners.add(listener);
        }
        
        /**
         * @param listener
         *            The listener to remove
         */
        public synchronized void removeListener(Listener listener) {
            listeners.remove(listener);
        }
        
        /**
         * @param state
         *            The state to report to the listeners
         */
        public synchronized void reportState(BackendState state) {
            for (Listener listener : listeners) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        listener.stateChanged(state);
                    }
                });
            }
        }
        
    }

    /**
     * The four flags are stored exactly as given. The constructor does not check them against each
     * other, for example that isRunning and isStopped differ.
     */
    public final boolean isRunning;
    public final boolean isStopped;
    public final boolean isMaster;
    public final boolean isSlave;

    /**
     * Constructor.
     * 
     * @param isRunning
     *            true if running
     * @param isStopped
     *            true if stopped
     * @param isMaster
     *            true if master
     * @param isSlave
     *            true if slave
     */
    public BackendState(boolean isRunning, boolean isStopped, boolean isMaster,
            boolean isSlave) {
        this.isRunning = isRunning;
        this.isStopped = isStopped;
        this.isMaster = isMaster;
        this.isSlave = isSlave;
    }
}
