/*
 * A dialog that can be owned by either a frame or another dialog, passed in as a WWindow, and that
 * takes its icon from that owner. Extended window state is not supported: it always reads as 0,
 * and setting it does nothing.
 */
package uk.co.norrotec.gui;

import java.awt.Image;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class WDialog extends JDialog implements WWindow {

    private WWindow owner;

    private WDialog(JFrame f, boolean modal) {
        super(f, modal);
        owner = (WWindow)f;
    }

    private WDialog(JDialog d, boolean modal) {
        super(d, modal);
        owner = (WWindow) d;
    }

    public static WDialog createModal(WWindow parent) {
        // The parent must be a JDialog or a JFrame. Any other WWindow type fails the cast.
        if (parent instanceof JDialog) {
            return new WDialog((JDialog)parent, true);
        }
        return new WDialog((JFrame)parent, true);
    }

    public static WDialog createNonModal(WWindow parent) {
        if (parent instanceof JDialog) {
            return new WDialog((JDialog)parent, false);
        }
        return new WDialog((JFrame)parent, false);
    }

    public Image getIconImage() {
        if (owner == null) {
            return null;
        }
        return owner.getIconImage();
    }

    public int getExtendedState() {
        return 0;
    }

    public void setExtendedState(int state) {
    }
}
