package uk.co.norrotec.registration;

import java.math.BigInteger;

/**
 * Encryption and checksum helpers for registration data.
 * Values are packed into a single BigInteger using the maxima below as radices.
 */

class Crypt {

   static final int MAX_REGVERSION = 2;
   static final BigInteger maxRegVersion = BigInteger.valueOf(MAX_REGVERSION);

   static final int MAX_OLDKEY = 2;
   static final BigInteger maxOldKey = BigInteger.valueOf(MAX_OLDKEY);

   /** Vendor of java system */
   static final int MAX_VENDOR = 10;
   /** Vendor of java system */
   static final BigInteger maxVendor = BigInteger.valueOf(MAX_VENDOR);

   /** Operating system */
   static final int MAX_OS = 20;
   /** Operating system */
   static final BigInteger maxOS = BigInteger.valueOf(MAX_OS);
   
   static final int MAX_JAVAVERSION = 10;
   static final BigInteger maxJavaVersion = BigInteger.valueOf(MAX_JAVAVERSION);

   static final int OLD_MAX_LOGID = 1000;
   static final BigInteger oldMaxLogId = BigInteger.valueOf(OLD_MAX_LOGID);
   
   static final int MAX_LOGID = 100000;
   static final BigInteger maxLogId = BigInteger.valueOf(MAX_LOGID);

   static final int MAX_HASH = 65536;
   static final BigInteger maxHash = BigInteger.valueOf(MAX_HASH);

   static final int MAX_DATE = 20000;   // This is 54.8 years.
   static final BigInteger maxDate = BigInteger.valueOf(MAX_DATE);

   static final int MAX_EVAL_PERIOD = 50;   // This is just under two months.
   static final BigInteger maxEvalPeriod = BigInteger.valueOf(MAX_EVAL_PERIOD);

   static final int MAX_PRODUCT = 50;
   static final BigInteger maxProduct = BigInteger.valueOf(MAX_PRODUCT);

   static final int MAX_MAJOR_VERSION = 10;
   static final BigInteger maxMajorVersion = BigInteger.valueOf(MAX_MAJOR_VERSION);

   static final int MAX_MINOR_VERSION = 100;
   static final BigInteger maxMinorVersion = BigInteger.valueOf(MAX_MINOR_VERSION);

   static final int MAX_MANUAL = 2;
   static final BigInteger maxManual = BigInteger.valueOf(MAX_MANUAL);

   static final int MAX_UPGRADE = 2;
   static final BigInteger maxUpgrade = BigInteger.valueOf(MAX_UPGRADE);
   
   static final int MAX_MODTIME = 67;
   static final BigInteger maxModTime = BigInteger.valueOf(MAX_MODTIME);

   static final int MAX_RAND = 101;
   static final BigInteger maxRand = BigInteger.valueOf(MAX_RAND);

   static final int MAX_STATUS = 10;
   static final BigInteger maxStatus = BigInteger.valueOf(MAX_STATUS);

   static final int MAX_64BIT= 3;   // Unknown, 32-bit, 64-bit
   static final BigInteger max64Bit = BigInteger.valueOf(MAX_64BIT);

   /** An integer from 0 to 99. */
   static final int MAX_RANDOM = 100; 
   static final BigInteger maxRandom = BigInteger.valueOf(MAX_RANDOM);
   
   static final int MAX_HASSERIAL = 3;
   static final BigInteger maxHasSerial = BigInteger.valueOf(MAX_HASSERIAL);

   /** Multiplier of the old scheme; encryption is multiplication mod p. */
   static final BigInteger oldCryptMult = new BigInteger("13891176665706064842");
   static final int OLD_CRYPT_MOD_N = 64;
   static final int OLD_CRYPT_MOD_K = 59;
   
   /** mod p, decryptor. */
   static final BigInteger oldCryptMod = makePrime(OLD_CRYPT_MOD_N, OLD_CRYPT_MOD_K);
   static final BigInteger oldCryptMultInv = oldCryptMult.modInverse(oldCryptMod);

   static final BigInteger cryptMultA = new BigInteger("73268029776996600788346432152");
   static final int CRYPT_MOD_N_A = 96;
   static final int CRYPT_MOD_K_A = 17;
   
   static final BigInteger cryptModA = makePrime(CRYPT_MOD_N_A, CRYPT_MOD_K_A);
   static final BigInteger cryptMultInvA = cryptMultA.modInverse(cryptModA);

   static final BigInteger cryptMultC = new BigInteger("243267374564284687042667403923350539132");
   static final int CRYPT_MOD_N_C = 128;
   static final int CRYPT_MOD_K_C = 159;
   
   static final BigInteger cryptModC = makePrime(CRYPT_MOD_N_C, CRYPT_MOD_K_C);
   static final BigInteger cryptMultInvC = cryptMultC.modInverse(cryptModC);
   
   /** Modulus of the check value appended by addCheck. */
   static final BigInteger checkMod = BigInteger.valueOf(991);

   static final int MAX_MAGIC = 10;

   static final int MAGIC_KEY = 3;
   static final int MAGIC_PRODUCTID = 4;
   static final int MAGIC_LICENCE = 5;
   static final int MAGIC_TRANSFER = 6;

   /**
    * Decrypt a string to a BigInteger using the old decryptor.
    * 
    * @param text The decimal text to be converted
    * 
    * @return The decrypted BigInteger with the random part divided out,
    *         or zero if the text is not a number.
    *
    */
   
   static BigInteger oldDecrypt(String text) {
      try {
         return new BigInteger(text).multiply(oldCryptMultInv).mod(oldCryptMod).divide(maxRand); 
         
      } catch (NumberFormatException e) {
         return BigInteger.ZERO;
      }
   }

   /** Appends a check value (value mod checkMod) as the lowest digit in base checkMod. */
   static BigInteger addCheck(BigInteger value) {
      BigInteger product = value.mod(checkMod);
      value = value.multiply(checkMod);
      value = value.add(product);
      return value;
   }   
   
   /** Removes the check value added by addCheck, or returns null if it doesn't match. */
   static BigInteger removeCheck(BigInteger value) {
      BigInteger key = value.mod(checkMod);
      value = value.divide(checkMod);
      if (!key.equals(value.mod(checkMod))) return null;
      return value;
   }

   /**
    * Encrypt a big integer into a hex string.
    * 
    * @param value to be encrypted
    * @param subscript Encryption scheme: 'c' or later selects the C modulus, otherwise A
    * @return The hex String of the encrypted data with its check value
    */ 
    
   static String encrypt(BigInteger value, char subscript) {
      if (subscript >= 'c') 
         value = value.multiply(cryptMultC).mod(cryptModC);
      else value = value.multiply(cryptMultA).mod(cryptModA);
      
      value = addCheck(value);
      return value.toString(16);
   }
      
   /**
    * Decrypt a hex string into a BigInteger.
    * 
    * @param subscript Encryption scheme: 'c' or later selects the C modulus, otherwise A
    * @param text The hex String of the encrypted data
    * @return The decrypted BigInteger, or null if the text or its check value is invalid.
    */ 

   static BigInteger decrypt(String text, char subscript) {
      try {
         BigInteger value = new BigInteger(text, 16);
         value = removeCheck(value);
         if (value == null) return null;
         if (subscript >= 'c') 
            value = value.multiply(cryptMultInvC).mod(cryptModC);
         else value = value.multiply(cryptMultInvA).mod(cryptModA);
         return value;
         
      } catch (NumberFormatException e) {
         return null;
      }
   }
   
   /**
    * Return a hash value for a case insensitive string.
    * CRC-16 (polynomial 0xA001) over the letters of the lower-cased string.
    * 
    * @param text The String to be hashed.
    * @return The hash value.
    */
   static int hash(String text) {
      int value = 0;
      text = text.toLowerCase();
      
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c < 'a' || c > 'z') continue;
         value ^= c;
         for (int j = 0; j < 8; j++) {
            if ((value & 1) != 0) value = (value >> 1) ^ 0xa001;
            else value = value >> 1;
         }
      }
      
      return value % MAX_HASH;
   }

   /** Returns 2^n - k. */
   private static BigInteger makePrime(int n, int k) {
      BigInteger result = BigInteger.valueOf(k);
      return BigInteger.valueOf(2).pow(n).subtract(result);
   }
   

/**
 * Licence expiry codes.
 */

   public static final int NEW_LICENCE = 26;
   public static final int FULL_LICENCE = 31;
   public static final int CORRUPT_LICENCE = 35;
   public static final int OLD_LICENCE = 37;
   public static final int EXPIRED_LICENCE = 39;
   public static final int EXPIREDF_LICENCE = 40;

}
