/*
 * Holds one installation's registration state and the platform codes that are written into its
 * product id. The constructor starts in NEW status and samples system properties, mapping each to
 * a small integer code. getProductId packs those codes and the registration fields into one
 * BigInteger, using the Crypt maxima as radices, then encrypts it with scheme 'c'. setKey and
 * setStatus derive the status from a key's expiry code. The build methods replace the key with
 * locally made ones, and daysLeft combines the key's count with the tracked seconds.
 */
package uk.co.norrotec.registration;

import java.math.BigInteger;
import java.util.Random;

import uk.co.norrotec.io.SerialConnection;

/**
 * Registration state for a product installation, together with the
 * platform details encoded into its product id.
 */

class Details {

   /**
    * Null until setKey or a build method runs, and setStatus maps null to NEW.
    */
   public Key key;
   public String user;
   public String company;
   /**
    * These names are the ones hashed into product ids, and the build methods copy them into user
    * and company when either of those is empty.
    */
   public String newUser;
   public String newCompany;
   
   public int product;
   public int majorVersion;
   public int minorVersion;   
   /**
    * Starts as wall-clock seconds modulo MAX_MODTIME, and setKey replaces it with the key's own
    * value.
    */
   public int modTime;
   public int random;   
   /**
    * Seconds since the epoch at the last setKey; zero means no tracked time, so daysLeft ignores
    * timeLeft.
    */
   public int timeLast;
   public int timeLeft;
   
   int modTime1;
   int modTime2;
   
   public int status;
   public boolean writeRequired;
   
   /* Registration status codes. */
   public static final int NEW = 0;
   public static final int CORRUPT = 1;
   public static final int EVAL = 2;
   public static final int EXPIRED = 3;
   public static final int FULL = 4;
   public static final int DEREGISTERED = 5;
   public static final int EXPIREDF = 6;
   
   /**
    * Each code set by the constructor must stay below its Crypt maximum, because getProductId uses
    * those maxima as radices.
    */
   int javaVersion;
   int os;
   int bits;
   int vendor;
   int hasSerial;
   
/**   
    * Constructor.
    * This creates a new instance with status NEW, recording the current platform.
    */

public Details(int product, int majorVersion) {
   // The range checks run only when assertions are enabled.
   assert (product >= 1 && product < Crypt.MAX_PRODUCT): product;
   assert (majorVersion >= 1 && majorVersion < Crypt.MAX_MAJOR_VERSION): majorVersion;
   user = "";
   company = "";
   newUser = "";
   newCompany = "";
   key = null;
   status = NEW;
   writeRequired = false;
   timeLast = 0;
   timeLeft = 0;
   this.product = product;
   this.majorVersion = majorVersion;
   minorVersion = 0;

   // For example, at 1000 seconds past a multiple of 67 the value is 62, since 1000 - 14*67 = 62.
   modTime = (int)((System.currentTimeMillis() / 1000) % Crypt.MAX_MODTIME);
   modTime1 = modTime;
   modTime2 = modTime;
   random = new Random().nextInt(Crypt.MAX_RANDOM);
   
   String s = System.getProperty("java.specification.version");
   if (s == null) javaVersion = 0;
   else {
      s = s.trim();
      // Only versions 5 to 7 get their own code; for example "1.6" gives 6, while "1.8" or "11"
      // gives 0.
      if (s.startsWith("1.7") || s.startsWith("7")) javaVersion = 7;
      else if (s.startsWith("1.6") || s.startsWith("6")) javaVersion = 6;
      else if (s.startsWith("1.5") || s.startsWith("5")) javaVersion = 5;
      else javaVersion = 0;
   }
   
   // Order matters because matching is by substring: the named Windows versions are tested before
   // plain "windows", so "windows 10" falls through to 2.
   s = System.getProperty("os.name").toLowerCase();
   if (s.contains("linux")) os = 1;
   else if (s.contains("solaris")) os = 3;
   else if (s.contains("sunos")) os = 4;
   else if (s.contains("mac")) os = 5;
   else if (s.contains("aix")) os = 6;
   else if (s.contains("freebsd")) os = 7;
   else if (s.contains("windows 2000")) os = 8;
   else if (s.contains("windows 95")) os = 9;
   else if (s.contains("windows 98")) os = 10;
   else if (s.contains("windows nt")) os = 11;
   else if (s.contains("windows xp")) os = 12;
   else if (s.contains("hp-ux")) os = 13;
   else if (s.contains("windows vista")) os = 14;
   else if (s.contains("windows me")) os = 15;
   else if (s.contains("windows 2003")) os = 16;
   else if (s.contains("windows server 2008")) os = 17;
   else if (s.contains("windows 7")) os = 18;
   else if (s.contains("windows ce")) os = 19;
   else if (s.contains("windows")) os = 2;
   else os = 0;
   
   // The result is 1 for 32-bit, 2 for 64-bit and 0 for unknown, which fits the radix of 3.
   s = System.getProperty("sun.arch.data.model"); // 32 or 64
   if (s == null) s = System.getProperty("com.ibm.vm.bitmode"); // 32 or 64
   if (s == null) bits = 0;
   else if (s.equals("32")) bits = 1;
   else if (s.equals("64")) bits = 2;
   else bits = 0;

   // Either 1 or 2 is stored, so 0 never appears here.
   hasSerial = SerialConnection.isAvailable() ? 2 : 1;
   
   // Matched by substring in this order, so "Oracle Corporation" gives 4.
   s = System.getProperty("java.vendor");
   if (s.contains("Sun")) vendor = 1;
   else if (s.contains("IBM")) vendor = 2;
   else if (s.contains("Apple")) vendor = 3;
   else if (s.contains("Oracle")) vendor = 4;
   else if (s.contains("Free Software Foundation")) vendor = 5;
   else vendor = 0;
      
}

/**
    * Encodes these details, with the log id and major version of source's key
    * if source is given, into an encrypted product id string.
    */
    
String getProductId(Details source) {
   assert (product >= 1 && product < Crypt.MAX_PRODUCT): product;
   assert (majorVersion >= 1 && majorVersion < Crypt.MAX_MAJOR_VERSION): majorVersion;
   assert (minorVersion >= 0 && minorVersion < Crypt.MAX_MINOR_VERSION): minorVersion;

   // When source is given, its key must be non-null, because its fields are read directly.
   int oldLogId = 0;
   int oldMajorVersion = 0;
   if (source != null) {
      oldLogId = source.key.logId;
      oldMajorVersion = source.key.majorVersion;
   }
   // The hash uses the pending names, not the registered user and company.
   int userHash = Crypt.hash(newUser + newCompany);
   int logId = key == null? 0: key.logId;
   
   // This is whole days since the epoch, and it must stay below maxDate for the packing to decode
   // correctly.
   int today = (int)(System.currentTimeMillis() / 86400000L);

   // The first field added ends up most significant and product least. For example, with major
   // version 2, minor version 0 and product 31, the last three steps are x*10+2, then *100+0, then
   // *50+31, so the result mod 50 is 31.
   BigInteger result = BigInteger.ZERO;
   result = result.multiply(Crypt.maxDate).add(BigInteger.valueOf(today));
   result = result.multiply(Crypt.maxHasSerial).add(BigInteger.valueOf(hasSerial));
   result = result.multiply(Crypt.maxRandom).add(BigInteger.valueOf(random)); 
   result = result.multiply(Crypt.maxLogId).add(BigInteger.valueOf(oldLogId));
   result = result.multiply(Crypt.maxMajorVersion).add(BigInteger.valueOf(oldMajorVersion)); 
   result = result.multiply(BigInteger.valueOf(Crypt.MAX_MAGIC)).add(BigInteger.valueOf(Crypt.MAGIC_PRODUCTID));
   result = result.multiply(Crypt.maxStatus).add(BigInteger.valueOf(status));
   result = result.multiply(Crypt.maxLogId).add(BigInteger.valueOf(logId));
   result = result.multiply(Crypt.maxVendor).add(BigInteger.valueOf(vendor));
   result = result.multiply(Crypt.maxOS).add(BigInteger.valueOf(os));
   result = result.multiply(Crypt.max64Bit).add(BigInteger.valueOf(bits));
   result = result.multiply(Crypt.maxJavaVersion).add(BigInteger.valueOf(javaVersion));
   result = result.multiply(Crypt.maxHash).add(BigInteger.valueOf(userHash));
   result = result.multiply(Crypt.maxModTime).add(BigInteger.valueOf(modTime));
   result = result.multiply(Crypt.maxMajorVersion).add(BigInteger.valueOf(majorVersion)); 
   result = result.multiply(Crypt.maxMinorVersion).add(BigInteger.valueOf(minorVersion)); 
   result = result.multiply(Crypt.maxProduct).add(BigInteger.valueOf(product));
   
   // The 'c' argument selects the C modulus, and the "cb" prefix is put in front of the hex text.
   return "cb" + Crypt.encrypt(result, 'c');
}

   /**
    * Set status from the current key.
    * 
    */
   void setStatus() {
      if (key == null) {
         status = Details.NEW;
      } else { 
         switch (key.expiry) {
            case Crypt.NEW_LICENCE:
               status = Details.NEW;
               break;
            
            case Crypt.FULL_LICENCE:
               status = Details.FULL;
               break;
               
            case Crypt.CORRUPT_LICENCE:
               status = Details.CORRUPT;
               break;
               
            case Crypt.OLD_LICENCE:
               status = Details.DEREGISTERED;
               break;
               
            case Crypt.EXPIRED_LICENCE:
               status = Details.EXPIRED;
               break;

            case Crypt.EXPIREDF_LICENCE:
               status = Details.EXPIREDF;
               break;

            // Any expiry value other than the fixed codes is treated as a real date, and
            // hasExpired chooses between EXPIRED and EVAL.
            default:
               if (key.hasExpired()) status = Details.EXPIRED;
               else status = Details.EVAL;
               break;
         }
      }
   }
   
   /**
    * Set key for a new product.
    * We store the key, and convert values for modtime, timeLast and timeLeft.
    */
   void setKey(Key key) {
      this.key = key;
      // The key must be assigned first, because setStatus reads this.key.
      setStatus();
      modTime = key.modTime;
      timeLast = (int)(System.currentTimeMillis() / 1000);
      // An evaluation period in days becomes seconds, so 30 gives 2,592,000. Otherwise expiry is
      // taken as a day number, and the time left runs to the end of that day.
      if (key.evalPeriod != 0) timeLeft = key.evalPeriod * 24 * 60 * 60;
      else timeLeft = (key.expiry + 1) * 24 * 60 * 60 - timeLast;
      // Past expiry dates would give a negative value, so it is clamped to zero.
      if (timeLeft < 0) timeLeft = 0;
   }
   
   /**
    * Build a key with the given status (CORRUPT, EXPIRED or EXPIREDF),
    * reusing the known log id of this or the source key, or 1 if there is none.
    */
   void buildExpiredKey(Details source, int newStatus) {
      int logId = key == null? 0: key.logId;
      // The log id falls back to the source's key and then to 1; source itself must not be null.
      if (logId == 0) logId = source.key == null? 0: source.key.logId;
      if (logId == 0) logId = 1;

      // If either name is empty, both are replaced together.
      if (user.equals("") || company.equals("")) {
         user = newUser;
         company = newCompany;     
      }
      // A "None" placeholder keeps the hashed text non-empty.
      if (user.equals("")) user = "None";
      if (company.equals("")) company = "None";
      
      // Any status other than the three listed keeps this default expiry code.
      int expiryDate = Crypt.EXPIRED_LICENCE;
      
      switch (newStatus) {
         case CORRUPT:
            expiryDate = Crypt.CORRUPT_LICENCE;
            break;
            
         case EXPIRED:
            expiryDate = Crypt.EXPIRED_LICENCE;
            break;
            
         case EXPIREDF:
            expiryDate = Crypt.EXPIREDF_LICENCE;
            break;

         default:
            break;
      }
            
      key = new Key(product, majorVersion, modTime, Crypt.hash(user + company), 
               expiryDate, logId, 0, random, 0);
      // Status is set directly here rather than through setStatus.
      status = newStatus;
   }

   /**
    * Build a key for a new licence, with no log id.
    */

   void buildNewKey() {
      // Unlike buildExpiredKey, this adds no "None" fallback and leaves status unchanged.
      if (user.equals("") || company.equals("")) {
         user = newUser;
         company = newCompany;    
      }
      key = new Key(product, majorVersion, modTime, Crypt.hash(user + company), 
               Crypt.NEW_LICENCE, 0, 0, random, 0);
   }

   void buildOldKey() {
      // Returns early if already deregistered; otherwise key must be non-null.
      if (status == Details.DEREGISTERED) return;
      int logId = key.logId;
      key = new Key(product, majorVersion, modTime, 
               Crypt.hash(user + company), Crypt.OLD_LICENCE, logId, 0, random, 0);
      status = Details.DEREGISTERED;
   }
   
  /** 
   * Days remaining: the lower of the key's value and the tracked time left.
   */
   
   int daysLeft() { 
      // When there is no key, the starting value is 3 days.
      int days = 3;
      if (key != null) days = key.daysLeft();
      if (timeLast != 0) {
         // Rounds the seconds up to whole days: 86401 gives 2 and 0 gives 0.
         int timeDays = (timeLeft + 86400 - 1) / 86400;
         // The smaller of the key's count and the tracked count wins.
         if (timeDays < days) days = timeDays;
      }
      return days;
   }
}
