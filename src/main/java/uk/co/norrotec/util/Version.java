/*
 * Reads the product version once from the first line of a resource named VERSION, found through
 * the system class loader, and caches it in a static field.
 */
package uk.co.norrotec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Version
{
    static String version = null;

    private Version ()
    {
    }

    public static String getProductVersion ()
    {
        InputStream is;
        BufferedReader br;

        if (version != null) {
            return version;
        }
        is = ClassLoader.getSystemClassLoader ().getResourceAsStream
            ("VERSION");
        if (is == null) {
            // An absent resource caches the empty string, so later calls return it without looking
            // again.
            version = "";
        } else {
            br = new BufferedReader (new InputStreamReader (is));
            try {
                version = br.readLine ();
            } catch (IOException e) {
            } finally {
                try {
                    br.close ();
                } catch (IOException e) {
                }
            }
        }
        return version;
    }
}
