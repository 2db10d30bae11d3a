/*
 * Reports any exception that escapes a thread and then ends the process with status 1. A
 * HeadlessException prints only its message, because no dialog can be shown. An out-of-memory
 * error also shows an error dialog on the event dispatch thread before exiting.
 */
package uk.co.norrotec.gui;

import java.awt.HeadlessException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UncaughtExceptionHandler
    implements Thread.UncaughtExceptionHandler {

    private final String productName;
    /**
     * Held only so that it can be dropped on an out-of-memory error, which frees room for the
     * dialog to be built.
     */
    private byte[] reservedMemory;

    public UncaughtExceptionHandler(String productName) {
        this.productName = productName;
        reservedMemory = new byte[10000];
    }

    public void uncaughtException(Thread thread, final Throwable e) {
        if (e instanceof HeadlessException) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        System.err.println(
                "Uncaught exception in thread '" + thread.getName() + "'");
        e.printStackTrace();
        if (e instanceof OutOfMemoryError) {
            reservedMemory = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(
                            null, "Out of memory: " + e.getMessage(),
                            productName + " - Out of memory",
                            JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            });
        } else {
            System.exit(1);
        }
    }
}
