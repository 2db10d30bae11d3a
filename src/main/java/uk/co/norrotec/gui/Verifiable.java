package uk.co.norrotec.gui;

/**
 * Interface to support verification of data.
 * Objects of this type can contain a Verifier object whose verify method
 * will be called to verify data before it becomes the object's contents.
 */

public interface Verifiable {

    /**
     * Set a verifier for this object.
     * @param verifier the Verifier object to be called for verification.
     */
    void setVerifier(Verifier verifier);
}
