/*
 * Checks and keeps a licence state for one product and major version, using two files in the
 * user's home directory or, on Windows, a local-settings folder below it. One is a tab-separated
 * text file holding key, user and company. The other is a binary file holding two masked integers
 * followed by a key. loadRegistration reads both into one Details whose status drives every public
 * method. Any disagreement between the files hands the text file's Details to buildExpiredKey with
 * code 1, and a time-limited status 2 has its remaining seconds counted down. Both files also
 * carry a check value in their modification times, stamped when written and compared when read.
 * check and showDialog run on the Swing event thread and pick a Gui page from the status; check
 * also starts a daemon timer that reloads every minute once setStarted has been called.
 */
package uk.co.norrotec.registration;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

import uk.co.norrotec.io.SerialConnection;

public class Registration {
    /**
     * This class itself only ever calls registered with true, and only when the loaded status is
     * 4.
     */
    public interface Callback {
        public void registered (boolean registered);
    }

    private static DateFormat df = DateFormat.getDateTimeInstance ();
    private static Timer checkTimer = null;
    /**
     * Volatile because the timer thread reads it while setStarted runs on another thread; until it
     * is set, every timer tick returns at once.
     */
    private static volatile boolean started = false;
    /**
     * Set by checkProductArgs on each check or showDialog call; the timer task reads this static
     * field, so a later call with a different version changes what a running timer checks.
     */
    private static int majorVersion;
    private static int minorVersion;

    static void setStarted () {
        started = true;
    }

    /**
     * t is in seconds; multiplying by 1000L in long arithmetic keeps large values from overflowing
     * int, e.g. t = 1 gives the instant 1000 ms after the epoch.
     */
    static String formatTime (long t) {
        return df.format (new Date (t * 1000L));
    }

    /**
     * Each byte is XORed with its own fixed mask, and the bytes are reassembled in a shuffled
     * order: byte 2 becomes the top byte, then byte 0, byte 1 and byte 3 lowest. Masking with 0xff
     * before shifting stops negative bytes from sign-extending into the higher bits.
     */
    private static int getObscureInt (byte [] buf, int ofs) {
        int b0 = 0xff & (buf [ofs + 0] ^ 0x31);
        int b1 = 0xff & (buf [ofs + 1] ^ 0xb2);
        int b2 = 0xff & (buf [ofs + 2] ^ 0x78);
        int b3 = 0xff & (buf [ofs + 3] ^ 0x4a);
        return b0 << 16 | b1 << 8 | b2 << 24 | b3;
    }

    /**
     * Exact inverse of getObscureInt: the lowest byte goes to ofs+3, then ofs+1, ofs+0 and the top
     * byte to ofs+2, each with the mask used for that position. Only the low 8 bits are taken each
     * time, so the arithmetic shift of a negative val does no harm.
     */
    private static void putObscureInt (byte [] buf, int ofs, int val) {
        buf [ofs + 3] = (byte) (0xff & (val ^ 0x4a)); val >>= 8;
        buf [ofs + 1] = (byte) (0xff & (val ^ 0xb2)); val >>= 8;
        buf [ofs + 0] = (byte) (0xff & (val ^ 0x31)); val >>= 8;
        buf [ofs + 2] = (byte) (0xff & (val ^ 0x78));
    }

    private Registration () {
    }

    /**
     * Earlier file location; both readers fall back to it, and both writers delete any copy left
     * there.
     */
    private static File getOldRegDir () {
        return new File (System.getProperty ("user.home"));
    }

    /**
     * Tried in this order under the home directory on Windows, and the first that exists is used.
     */
    private static String [] regDirNames = new String [] {
        "AppData\\Local",
        "Local Settings\\Application Data",
        "Application Data"
    };

    /**
     * Shows an error and exits with code 9 if the directory is not writable, so callers never get
     * an unwritable path. On other systems, or if no candidate exists, this is the home directory,
     * identical to getOldRegDir.
     */
    private static File getRegDir () {
        String osName = System.getProperty ("os.name");
        File regDir = new File (System.getProperty ("user.home"));
        if (osName.indexOf ("Windows") != -1) {
            for (String s : regDirNames) {
                File dir = new File (regDir, s);
                if (dir.exists ()) {
                    regDir = dir;
                    break;
                }
            }
        }
        if (!regDir.canWrite ()) {
            JOptionPane.showMessageDialog (null,
                "Cannot register or check registration.\n" +
                "You do not have permission to write to\n" +
                "the directory " + regDir,
                "Error", JOptionPane.ERROR_MESSAGE);
            System.exit (9);
        }
        return regDir;
    }

    private static String getRegFileName (int product, int majorVersion) {
        // Unique per product and major version because product is limited to 1..49; for example
        // product 3, version 2 gives ".norrotec53.reg".
        return ".norrotec" + ((majorVersion - 1) * 50 + product) +
                                                                    ".reg";
    }

    /**
     * Example: product 3, major version 2 gives (53 × 309) + 21973 = 38350, so "Nfa38350.dat" on
     * Windows and ".nfa38350" elsewhere.
     */
    private static String getFunnyFileName (int product, int majorVersion) {
        int n = ((majorVersion - 1) * 50 + product) * 309 + 21973;
        String osName = System.getProperty ("os.name");
        if (osName.indexOf ("Windows") != -1) {
            return "Nfa" + n + "." + "dat";
        } else {
            return ".nfa" + n;
        }
    }

    /**
     * Always returns a Details based on the text file's read, with the timing fields taken from
     * the binary file. Only when updateTime is true is the countdown applied, and even then
     * nothing is written here.
     */
    private static synchronized Details loadRegistration
            (int product, int majorVersion, boolean updateTime) {
        Details regD = readRegFile (product, majorVersion);
        Details funnyD = readFunnyFile (product, majorVersion);

        // status 0: unregistered, 1: file error
        if (regD.status == 1 ||
                funnyD.status == 1 ||
                regD.status == 0 &&
                    !(funnyD.status == 0) ||
                !(regD.status == 0) &&
                    funnyD.status == 0 ||
                regD.key != null && !regD.key.equals (funnyD.key)) {
            // Reached when either file had an error, exactly one of them is unregistered, or the
            // text file's key differs from the binary file's key; equals is only called when
            // regD.key is non-null.
            regD.buildExpiredKey (funnyD, 1);
        } else if (regD.status != 0) {
            switch (regD.status) {
            case 3:
            case 5:
            case 6:
                // These statuses keep their own code when rebuilt.
                regD.buildExpiredKey (regD, regD.status);
                break;

            case 2:
                // time-limited: count down the remaining time
                if (updateTime && regD.status == 2 &&
                        funnyD.timeLast != 0) {
                    // Example: timeLast 1000, timeLeft 500, now 1300 gives timeLeft 200 and
                    // timeLast 1300. With now 1600 timeLeft would be -100, so code 6 is applied
                    // and timeLeft is clamped to 0. If the clock has gone backwards, only timeLast
                    // is reset and no time is deducted.
                    int now = (int) (System.currentTimeMillis () / 1000L);
                    if (now >= funnyD.timeLast) {
                        funnyD.timeLeft -= (now - funnyD.timeLast);
                        funnyD.timeLast = now;
                        if (funnyD.timeLeft <= 0) {
                            regD.buildExpiredKey (regD, 6);
                            funnyD.timeLeft = 0;
                        }
                    } else {
                        funnyD.timeLast = now;
                    }
                }
                break;
            }
        }
        regD.timeLast = funnyD.timeLast;
        regD.timeLeft = funnyD.timeLeft;
        // random comes from the binary file only when the text file gave no key.
        if (regD.key == null) {
            regD.random = funnyD.random;
        }
        return regD;
    }

    /**
     * Example: message "x" with a cause whose message is "y" gives "x: y"; a null message with
     * that cause gives ": y".
     */
    private static String getExceptionMessage (Throwable e) {
        String msg = e.getMessage ();
        if  (msg == null) {
            msg = "";
        }
        Throwable t = e.getCause ();
        if (t != null && t.getMessage () != null) {
            msg += ": " + t.getMessage ();
        }
        return msg;
    }

    /**
     * Falls back to the old directory and flags writeRequired so a later save moves the file. A
     * missing file yields status 0, a file with no usable line yields 1, and a read error exits
     * with code 9.
     */
    private static synchronized Details readRegFile (int product,
                                                    int majorVersion) {
        Details d = new Details (product, majorVersion);
        String regFileName = getRegFileName (product, majorVersion);
        File regFile = new File (getRegDir (), regFileName);
        if (!regFile.exists ()) {
            regFile = new File (getOldRegDir (), regFileName);
            d.writeRequired = true;
        }
        if (!regFile.exists ()) {
            return d;
        }
        BufferedReader reader = null;
        try {
            // The check value is the modification time in seconds modulo 67, with the same time
            // shifted an hour either way also accepted. Example: 6700 s gives 0, 18 and 49.
            long modTimeMS = regFile.lastModified ();
            long modTmp = modTimeMS / 1000;
            d.modTime = (int) (modTmp % 67L);
            d.modTime1 = (int) ((modTmp - 3600L)
                                        % 67L);
            d.modTime2 = (int) ((modTmp + 3600L)
                                        % 67L);
            reader = new BufferedReader (new FileReader (regFile));
            String reg;
            while ((reg = reader.readLine ()) != null) {
                if (reg.equals ("") || reg.charAt (0) == '#') {
                    continue;
                }
                // Tabs are counted to size the array, and the manual split keeps empty fields,
                // including a trailing one: "K\tu\t" gives {"K", "u", ""}.
                int tabs = 1;
                for (int i = 0; i < reg.length (); i++) {
                    if (reg.charAt (i) == '\t') {
                        tabs++;
                    }
                }
                String [] parts = new String [tabs];
                int j = 0;
                int k = 0;
                for (int i = 0; i < reg.length (); i++) {
                    if (reg.charAt (i) == '\t') {
                        parts [k++] = reg.substring (j, i);
                        j = i + 1;
                    }
                }
                parts [k] = reg.substring (j);
                // Only the first line with at least three fields is used, because every path below
                // returns.
                if (parts.length < 3) {
                    continue;
                }
                // have found non-blank and non-comment lines
                //
                // no key is OK - d.key is null
                if (!parts [0].equals ("")) {
                    d.key = Key.create (parts [0]);
                }
                d.user = parts [1];
                d.company = parts [2];
                // Without the fourth and fifth fields, the new names default to the current ones.
                if (parts.length >= 5) {
                    d.newUser = parts [3];
                    d.newCompany = parts [4];
                } else {
                    d.newUser = d.user;
                    d.newCompany = d.company;
                }
                // The first failing check sets status 1. A key passes only if product, major
                // version, the hash of user plus company, expiry and the modification-time value
                // (within 2 of any of the three) all match. setStatus then decides the status, and
                // modTime and random are copied from the key so a later write stamps the same
                // value.
                if (d.key == null) {
                    d.status = 0;
                } else if (d.key.product != d.product) {
                    d.status = 1;
                } else if (d.key.majorVersion != d.majorVersion) {
                    d.status = 1;
                } else if (d.key.hash != Crypt.hash (d.user + d.company)) {
                    d.status = 1;
                } else if (!d.key.hasValidExpiry ()) {
                    d.status = 1;
                } else if (Math.abs (d.key.modTime - d.modTime) <= 2 ||
                        Math.abs (d.key.modTime - d.modTime1) <= 2 ||
                        Math.abs (d.key.modTime - d.modTime2) <= 2) {
                    d.setStatus ();
                    d.modTime = d.key.modTime;
                    d.random = d.key.random;
                } else {
                    d.status = 1;
                }
                return d;
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog
                (   null,
                    "Cannot read registration file:\n" + getExceptionMessage (e),
                    "Registration error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit (9);
        } finally {
            try {
                if (reader != null) {
                    reader.close ();
                }
            } catch (IOException e) {
                // too bad
            }
        }
        // Reached only when the file had no line with three fields.
        d.status = 1;
	return (d);
    }

    /**
     * Unlike readRegFile, the time check here uses minutes since the epoch modulo 67 with exact
     * equality, and an I/O error gives status 1 instead of exiting.
     */
    private static synchronized Details readFunnyFile (int product,
                                                        int majorVersion) {
        Details d = new Details (product, majorVersion);
        String funnyFileName = getFunnyFileName (product, majorVersion);
        File funnyFile = new File (getRegDir(), funnyFileName);
        if (!funnyFile.exists ()) {
            funnyFile = new File (getOldRegDir (), funnyFileName);
            d.writeRequired = true;
        }
        if (!funnyFile.exists ()) {
            return d;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream (funnyFile);
            byte [] buf = new byte [100];
            // A single read of at most 100 bytes; an empty file returns -1 and gives status 1.
            int n = in.read (buf);
            if (n < 0) {
                d.status = 1;
                return d;
            }
            byte [] keyBuf;
            long modTimeM = funnyFile.lastModified () / 60000L;
                // minutes since epoch
            d.modTime = (int) (modTimeM % 67L);
            d.modTime1 = (int) ((modTimeM + 60L) % 67L);
            d.modTime2 = (int) ((modTimeM - 60L) % 67L);
            // With 16 or more bytes, the first 8 hold the two masked integers and the rest is the
            // key, e.g. 40 bytes give a 32-byte key. Shorter content is all key, and both times
            // stay at their defaults.
            if (n >= 16) {
                // obscured times precede the key
                d.timeLast = getObscureInt (buf, 0);
                d.timeLeft = getObscureInt (buf, 4);
                keyBuf = new byte [n - 8];
                for (int i = 8; i < n; i++) {
                    keyBuf [i - 8] = buf [i];
                }
            } else {
                keyBuf = new byte [n];
                for (int i = 0; i < n; i++) {
                    keyBuf [i] = buf [i];
                }
            }
            d.key = Key.create (keyBuf);
            // The binary file carries no names, so they are set empty.
            d.user = "";
            d.company = "";
            d.newUser = "";
            d.newCompany = "";
            if (d.key == null) {
                d.status = 0;
            } else if (d.key.product != d.product) {
                d.status = 1;
            } else if (d.key.majorVersion != d.majorVersion) {
                d.status = 1;
            } else if (!d.key.hasValidExpiry ()) {
                d.status = 1;
            } else if (d.key.modTime == d.modTime ||
                       d.key.modTime == d.modTime1 ||
                       d.key.modTime == d.modTime2) {
                d.setStatus ();
                d.modTime = d.key.modTime;
                d.random = d.key.random;
            } else {
                d.status = 1;
            }
        } catch (IOException e) {
            d.status = 1;
        } finally {
            try {
                if (in != null) {
                    in.close ();
                }
            } catch (IOException e) {
                // too bad
            }
        }
	return d;
    }

    /**
     * Text file first, then binary; clearing writeRequired stops check from saving again.
     */
    static synchronized void saveRegistration (Details d) {
        writeRegFile (d);
        writeFunnyFile (d);
        d.writeRequired = false;
    }

    /**
     * A key is built first if there is none, because its encoded bytes are written after the
     * header.
     */
    private static synchronized void writeFunnyFile (Details d) {
        if (d.key == null) {
            d.buildNewKey ();
        }
        FileOutputStream out = null;
        try {
            String funnyFileName = getFunnyFileName (d.product, d.majorVersion);
            File funnyFile = new File (getRegDir(), funnyFileName);
            File oldFunnyFile = new File (getOldRegDir(), funnyFileName);
            if (!oldFunnyFile.exists ()) {
                oldFunnyFile = funnyFile;
            }
            // The modification time is rounded down to a multiple of 67 minutes, then d.modTime
            // minutes plus 17 seconds are added. Example: 1000 blocks and modTime 5 give 67005
            // minutes, stamped as 4020317000 ms. On read, 4020317000 / 60000 = 67005 and 67005 %
            // 67 = 5.
            long oldModLong = oldFunnyFile.exists () ? oldFunnyFile.lastModified ()
                                                               : System.currentTimeMillis () - 8665980000L;
            oldModLong /= 67L * 60000L;
            long modTimeMS = oldModLong * 67L + d.modTime;
            modTimeMS *= 60L;
            modTimeMS += 17L;
            modTimeMS *= 1000L;
            // Removes the old-location copy when it is a different path, so only one binary file
            // remains.
            if (!funnyFile.equals (oldFunnyFile)) {
                oldFunnyFile.delete ();
            }
            // The hidden flag is cleared before rewriting and set again afterwards.
            if (funnyFile.exists ()) {
                SerialConnection.setHidden (funnyFile.getPath (), false);
            }
            out = new FileOutputStream (funnyFile);
            byte [] head = new byte [8];
            putObscureInt (head, 0, d.timeLast);
            putObscureInt (head, 4, d.timeLeft);
            out.write (head);
            out.write (d.key.encodeBytes ());
            // Closed before setLastModified so the stamped time is not replaced by the write; the
            // close in finally then has no further effect.
            out.close ();
            funnyFile.setLastModified (modTimeMS);
            SerialConnection.setHidden (funnyFile.getPath (), true);
        } catch (IOException e) {
            // ignored - not reported here
        } finally {
            try {
                if (out != null) {
                    out.close ();
                }
            } catch (IOException e) {
                // too bad
            }
        }
    }

    /**
     * Writes one line in the layout readRegFile parses, then stamps seconds modulo 67 to equal
     * d.modTime. Example: 134500 ms becomes 134000 + 5000 = 139000, and 139 % 67 = 5. Any I/O
     * error exits with code 9.
     */
    private static synchronized void writeRegFile (Details d) {
        try {
            String regFileName = getRegFileName (d.product, d.majorVersion);
            File regFile = new File (getRegDir(), regFileName);
            File oldRegFile = new File (getOldRegDir(), regFileName);
            // When both directories resolve to the home directory the paths are equal, so the file
            // about to be written is not deleted.
            if (!regFile.equals (oldRegFile)) {
                oldRegFile.delete ();
            }
            if (regFile.exists ()) {
                SerialConnection.setHidden (regFile.getPath (), false);
            }
            PrintWriter writer = new PrintWriter
                (new FileOutputStream (regFile));
            writer.println ((d.key == null ? "" : d.key.encodeStr ())
                             + "\t" + d.user
                             + "\t" + d.company
                             + "\t" + d.newUser
                             + "\t" + d.newCompany);
            writer.close ();
            long lastModified = regFile.lastModified ();
            regFile.setLastModified
                (lastModified - (lastModified % 67000L)
                                                + d.modTime * 1000);
            SerialConnection.setHidden (regFile.getPath (), true);
        } catch (IOException e) {
            JOptionPane.showMessageDialog
                (   null,
                    "Cannot write registration file:\n" + getExceptionMessage (e),
                    "Registration error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit (9);
        }
    }

    /**
     * Searches from the previous major version down to 1 without updating time, and returns the
     * first one with status 4, or null if there is none.
     */
    private static Details findPreviousDetails (int product, int majorVersion) {
        for (int i = majorVersion - 1; i >= 1; i--) {
            Details d = loadRegistration (product, i, false);
            // only a fully registered earlier version counts
            if (d.status == 4) {
                return d;
            }
        }
        return null;
    }

    private static void checkProductArgs (int product, String productVersion) {
        if (product < 1 || product >= 50) {
            throw new IllegalArgumentException ("product " + product + 
                                        " out of range 1..49");
        }
        // Example: "3.5" gives major version 3 and minor 50, and "3.25" gives 3 and 25; a
        // non-numeric string throws NumberFormatException.
        double d = Double.parseDouble (productVersion);
        majorVersion = (int) d;
        minorVersion = (int) (100.0 * d) % 100;
        if (majorVersion < 1 || majorVersion >= 10) {
            throw new IllegalArgumentException ("majorVersion " + majorVersion + 
                                        " out of range 1..9");
        }
    }

    /**
     * Arguments are validated on the caller's thread so bad values throw there; the call then
     * re-posts itself to the event thread. Each run creates a new daemon timer that first fires
     * after 60 s and then every 60 s.
     */
    public static void check (final int product, final String productVersion,
                       final String productName, final Callback callback) {
        checkProductArgs (product, productVersion);
        if (!EventQueue.isDispatchThread ()) {
            EventQueue.invokeLater (new Runnable () { public void run () {
                    Registration.check (product, productVersion,
                                           productName, callback);
                }
            });
            return;
        }
        assert EventQueue.isDispatchThread ();
        checkTimer = new Timer (true);
        checkTimer.schedule (new TimerTask () {
            @Override
            public void run () {
                if (!started) {
                    return;
                }
                Details details = loadRegistration
                                        (product, majorVersion, true);
                // Statuses 1, 3, 5 and 6 end the process with code 1; status 2 rewrites the binary
                // file so the counted-down time persists.
                switch (details.status) {
                case 1:
                case 3:
                case 5:
                case 6:
                    System.exit (1);
                    break;
                case 2:
                    writeFunnyFile (details);
                    break;
                default:
                    break;
                }
            }
        }, 60000L, 60000L);
        // Loaded with updateTime true, so the countdown is applied before the page is chosen.
        Details regD = loadRegistration (product, majorVersion, true);
	    Details oldD = findPreviousDetails (product, majorVersion);
        regD.minorVersion = minorVersion;
        Gui gui = new Gui (product, productName, regD, oldD, callback);
        switch (regD.status) {
        case 0:
            gui.show ("eval1");
            break;

        case 1:
        case 3:
        case 5:
        case 6:
            gui.show ("full1");
            break;

        case 2:
            // Persists the countdown just applied before showing the reminder page.
            writeFunnyFile (regD);
            gui.show ("remind");
            break;

        case 4:
            // Saves both files when either was found only in the old directory, moving them to the
            // current one.
            if (regD.writeRequired) {
                saveRegistration (regD);
            }
            // Lets the timer start checking, so a later bad status exits the process.
            setStarted ();
            callback.registered (true);
            break;

        // unknown status
        default:
            // Any unrecognised status exits with code 9.
            System.exit (9);
            break;
        }
    }

    public static void showDialog (final int product, final String productVersion,
                            final String productName, final Callback callback) {
        checkProductArgs (product, productVersion);
        if (!EventQueue.isDispatchThread ()) {
            EventQueue.invokeLater (new Runnable () {
                public void run () {
                    Registration.showDialog (product, productVersion, productName, callback);
                }
            });
            return;
        }
        assert EventQueue.isDispatchThread ();
        // Status 4 reports success at once, any status other than 2 or 4 exits with code 9, and
        // only status 2 reaches the full-licence page. The countdown applied here is not written.
        Details d = loadRegistration (product, majorVersion, true);
        if (d.status == 4) {
            // no point in showing this if registered
            callback.registered (true);
            return;
        }
        if (d.status != 2) {
            System.exit (9);
        }
	    Details oldD = findPreviousDetails (product, majorVersion);
        d.minorVersion = minorVersion;
        Gui gui = new Gui (product, productName, d, oldD, callback);
        gui.show ("full1");
    }

    /**
     * These queries pass updateTime false, so they neither count down nor write anything.
     */
    public static boolean isRegistered (int product, int majorVersion) {
        Details d = loadRegistration (product, majorVersion, false);
        return (d.status == 4 || 
                        d.status == 2);
    }

    public static boolean isFullyRegistered (int product, int majorVersion) {
        return loadRegistration (product, majorVersion, false).status
                == 4;
    }

    public static boolean isDeregistered (int product, int majorVersion) {
        return loadRegistration (product, majorVersion, false).status
                == 5;
    }

    /**
     * Replaces the key through buildOldKey, saves both files, and returns the key's transfer
     * string.
     */
    public static String deregister (int product, int majorVersion) {
        Details d = Registration.loadRegistration (product, majorVersion, false);
        d.buildOldKey ();
        Registration.saveRegistration (d);
        return d.key.getTransferKey ();
    }

    /**
     * Exits with code 9 unless the status is 2 or 4. Status 2 adds a sixth line with the days
     * left, shown as "today" when at most 1, and the assert confirms every array slot was filled.
     */
    public static String [] description (int product, int majorVersion) {
        Details d = loadRegistration (product, majorVersion, true);
        Key key = d.key;
        if (d.status != 2 &&
                    d.status != 4) {
            System.exit (9);
        }
        int numLines = d.status == 2 ? 6 : 5;
        String [] lines = new String [numLines];
        int i = 0;
        lines [i++] = "Registration details:";
        lines [i++] = "   Licence type: " +
                        (d.status == 4 ? "Full" : "Evaluation");
        lines [i++] = "   Reference: " + key.logId;
        lines [i++] = "   User: "  + d.user;
        lines [i++] = "   Company: "  + d.company;
        if (d.status == 2) {
            lines [i++] = "Registration will expire " +
                        (d.daysLeft () <= 1 ? "today" :
                         "in " + d.daysLeft () + " days");
        }
        assert i == lines.length;
        return lines;
    }
}
