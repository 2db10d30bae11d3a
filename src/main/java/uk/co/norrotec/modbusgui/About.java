/*
 * Builds the modal About dialog for the product returned by the frontend. The dialog's content is
 * a single vertical column of centred labels: a logo, the product name and version, two fixed
 * notice lines, and one HTML label. That HTML label lists registration details, the platform and
 * Java runtime, whether serial support is loaded, and contact lines. Closing the dialog disposes
 * it, so each call returns a new dialog that is not reused.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Font;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import uk.co.norrotec.gui.DialogCloseAction;
import uk.co.norrotec.gui.SimpleDialog;
import uk.co.norrotec.gui.WWindow;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.registration.Registration;

public class About {
    public static SimpleDialog createDialog(final Frontend frontend) {
        Product product = frontend.getProduct();
        // Disposing on close releases the window, so a later About request must call createDialog
        // again.
        DialogCloseAction closeAction = new DialogCloseAction() {
            public void dialogClosing(WWindow source) {
                source.dispose();
            }
        };

        SimpleDialog dialog = SimpleDialog.createModal(frontend.getMainFrame());
        dialog.setCloseAction(closeAction);
        dialog.setTitle(product.getName() + " - About");
        dialog.addCloseButton();
        
        JPanel contentPane = new JPanel();
        dialog.setContent(contentPane);
        // With a Y_AXIS BoxLayout, the alignmentX of 0.5 set on each label below centres it
        // horizontally in the column.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        Font fontBig = new Font("SansSerif", Font.BOLD, 24);
        Font fontSmall = new Font("SansSerif", Font.PLAIN, 12);

        // The image is looked up through the class loader of the product's class, so the resource
        // path is resolved on that loader's classpath.
        URL url = product.getClass().getClassLoader()
            .getResource("image/norrotec.png");
        JLabel logo = new JLabel(new ImageIcon(url));
        logo.setAlignmentX(0.5f);
        contentPane.add(logo);

        JLabel productText = new JLabel(product.getName() + " " +
            product.getVersion());
        productText.setFont(fontBig);
        productText.setAlignmentX(0.5f);
        contentPane.add(productText);

        JLabel copyright = 
            new JLabel("Copyright (C) Example Software Limited 2002-2012");
        copyright.setAlignmentX(0.5f);
        contentPane.add(copyright);

        JLabel rights = new JLabel("All Rights Reserved");
        rights.setAlignmentX(0.5f);
        contentPane.add(rights);

        StringBuilder details = new StringBuilder();
        // A JLabel whose text starts with "<html>" renders it as HTML, which is what lets the
        // lists and line breaks below display.
        details.append("<html><br>");
        String registrationDetails[] =
            Registration
                .description(product.getCode(), product.getMajorVersion());

        details.append("Registration details:<ul>");
        // The loop starts at index 1, so element 0 of the registration description is never
        // listed.
        for (int i = 1; i < registrationDetails.length; ++i) {
            details.append("<li>" + registrationDetails[i] + "</li>");
        }
        details.append("</ul>");

        details.append("Environment:<ul>");
        // The data-model property is tried first and the VM bit-mode property only if it is
        // absent. If neither is set, no suffix is added; otherwise a value such as "64" becomes "
        // 64-bit" after the Java version.
        String bits = System.getProperty("sun.arch.data.model"); // sun
        if (bits == null) {
            bits = System.getProperty("com.ibm.vm.bitmode"); // IBM
        }
        if (bits == null) {
            bits = "";
        } else {
            bits = " " + bits + "-bit";
        }
        details.append("<li>" + System.getProperty("os.name") + " " +
            System.getProperty("os.version") + " " +
            System.getProperty("os.arch") + "</li>");
        details.append("<li>" + System.getProperty("java.vendor") +
            " " + System.getProperty("java.version") + bits +
            "</li>");
        details.append("<li>" + System.getProperty("java.home") +
            "</li>");
        details.append("<li>Serial comms library is " +
            (SerialConnection.isAvailable() ? "" : "not ") + "loaded</li>");
        details.append("</ul>");

        details.append("Web site: http://modbus-tools.example<br>");
        details.append("Email: support@modbus-tools.example<br>");
        details.append("<br>");

        JLabel detailText = new JLabel(details.toString());
        detailText.setHorizontalAlignment(SwingConstants.CENTER);
        detailText.setAlignmentX(0.5f);
        contentPane.add(detailText);

        dialog.setMinimumSize(500, 400);
        return dialog;
    }
}
