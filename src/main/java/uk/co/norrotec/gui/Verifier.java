package uk.co.norrotec.gui;

/**
 * Interface to support verification of data
 */

public interface Verifier {

    /**
     * Verify data.
     * @param data the data to be verified.
     * @param quiet if true won't display any error messages.
     * @return if data is valid, returns the data in normalized form.
     *         Otherwise, returns null.
     */
    String verify(String data, boolean quiet);
}
