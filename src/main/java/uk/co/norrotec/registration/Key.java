/*
 * Packs licence fields into one mixed-radix BigInteger, encrypts it through Crypt into a string or
 * byte array, and reverses the process to rebuild a Key. Decoding returns null when the unpacked
 * check digit or leftover high part is wrong. Three new encryption versions, chosen by a string
 * key's first character, are decoded alongside an older layout handled by createOld, while
 * encoding always writes version 'c'. A rebuilt Key is matched against Details and the customer
 * name, and its expiry is judged in day numbers counted from the Unix epoch. Because every radix
 * comes from Crypt, encode and create must keep their field orders mirrored.
 */
package uk.co.norrotec.registration;

import java.math.BigInteger;

class Key {

	public final int product;
	public final int majorVersion;
	public final int modTime;
	public final int hash;
	/**
	 * Either a day number since the Unix epoch or one of the special codes listed at hasExpired.
	 */
	public final int expiry;
	public final int logId;
	public final int manual;
	/**
	 * Zero for version 'a' keys and for keys from the old layout.
	 */
	public final int random;
	/**
	 * Zero unless decoded as version 'c' or later; when zero, checkDate uses the plain expiry
	 * window.
	 */
	public final int evalPeriod;

	Key (final int product, final int majorVersion, final int modTime,
			final int hash, final int expiry, final int logId,
			final int manual, final int random, final int evalPeriod) {
		// Checked only when assertions are enabled; otherwise out-of-range decoded values are
		// stored as given.
		assert (product >= 1 && product < 50) : product;
		assert (majorVersion >= 1 && majorVersion < 10) : majorVersion;
		this.product = product;
		this.majorVersion = majorVersion;
		this.modTime = modTime;
		this.hash = hash;
		this.expiry = expiry;
		this.logId = logId;
		this.manual = manual;
		this.random = random;
		this.evalPeriod = evalPeriod;
	}

	/**
	 * Peels fields off the least significant end, each as a remainder by its radix, in the reverse
	 * of encode's order. Version 'b' and later hold random in the lowest position, and only 'c'
	 * and later hold evalPeriod at the top.
	 */
	public static Key create (final BigInteger key, final char encryptVersion) {
		final BigInteger i3;
		final int random;
		if (encryptVersion >= 'b') {
			i3 = key.divide (Crypt.maxRandom);
			random = key.mod (Crypt.maxRandom).intValue ();
		} else {
			i3 = key;
			random = 0;
		}
		final BigInteger i4 = i3.divide (Crypt.maxDate);
		final int expiry = i3.mod (Crypt.maxDate).intValue ();
		final BigInteger i5 = i4.divide (Crypt.maxHash);
		final int hash = i4.mod (Crypt.maxHash).intValue ();
		final BigInteger i6 = i5.divide (Crypt.maxModTime);
		final int modTime = i5.mod (Crypt.maxModTime).intValue ();
		final BigInteger i = i6.divide (Crypt.maxProduct);
		final int product = i6.mod (Crypt.maxProduct).intValue ();
		final BigInteger i1 = i.divide (new BigInteger ("10"));
		// This decimal digit must be the 3 that encode inserts.
		final int check = i.mod (new BigInteger ("10")).intValue ();
		final BigInteger i7 = i1.divide (Crypt.maxMajorVersion);
		final int majorVersion = i1.mod (Crypt.maxMajorVersion).intValue ();
		final BigInteger i8 = i7.divide (Crypt.maxManual);
		final int manual = i7.mod (Crypt.maxManual).intValue ();
		final BigInteger i10 = i8.divide (Crypt.maxLogId);
		final BigInteger i9;
		final int logId = i8.mod (Crypt.maxLogId).intValue ();
		final int evalPeriod;
		if (encryptVersion >= 'c') {
			i9 = i10.divide (Crypt.maxEvalPeriod);
			evalPeriod = i10.mod (Crypt.maxEvalPeriod).intValue ();
		} else {
			i9 = i10;
			evalPeriod = 0;
		}
		
		// The part left above the last field must be zero, otherwise the number is rejected and
		// null returned.
		final boolean ok = (check == 3) && i9.intValue () == 0;
		return ok ? new Key (product, majorVersion, modTime, hash, expiry, logId,
				manual, random, evalPeriod) : null;
	}

	/**
	 * Unpacks the older layout, which has no check digit, random or evalPeriod, and uses
	 * oldMaxLogId as the logId radix.
	 */
	public static Key createOld (final BigInteger key) {
		final BigInteger ii1 = key;
		final BigInteger ii2 = ii1.divide (Crypt.maxDate);
		final int expiry = ii1.mod (Crypt.maxDate).intValue ();
		final BigInteger ii3 = ii2.divide (Crypt.maxHash);
		final int hash = ii2.mod (Crypt.maxHash).intValue ();
		final BigInteger ii4 = ii3.divide (Crypt.maxModTime);
		final int modTime = ii3.mod (Crypt.maxModTime).intValue ();
		final BigInteger log1Id = ii4.divide (Crypt.maxProduct);
		final int product = ii4.mod (Crypt.maxProduct).intValue ();
		final BigInteger ii5 = log1Id.divide (Crypt.maxMajorVersion);
		// The stored digit is one less than the major version, so a stored 0 becomes version 1.
		final int majorVersion = log1Id.mod (Crypt.maxMajorVersion).intValue () + 1;
		final BigInteger ii6 = ii5.divide (Crypt.maxManual);
		final int manual = ii5.mod (Crypt.maxManual).intValue ();
		final BigInteger log2Id = ii6.divide (Crypt.oldMaxLogId);
		final int logId = ii6.mod (Crypt.oldMaxLogId).intValue ();
		final int regVersion = log2Id.mod (Crypt.maxRegVersion).intValue ();
		// Whatever remains above logId must be below maxRegVersion, and product 0 is rejected.
		final boolean ok = (log2Id.divide (Crypt.maxRegVersion).intValue () == 0) &&
				(product > 0);
		return ok ? new Key (product, majorVersion, modTime, hash, expiry, logId,
				manual, 0, 0) : null;
	}

	/**
	 * Keys starting aa, ba or ca use the new scheme, with the first character naming the
	 * encryption version and both prefix characters stripped before decryption. Any other string
	 * goes through the old scheme.
	 */
	public static Key create (final String str) {
		if (!str.startsWith ("aa") && !str.startsWith ("ba") &&
				!str.startsWith ("ca")) {
			final BigInteger decrypted = Crypt.oldDecrypt (str);
			return createOld (decrypted);
		}
		final char encryptVersion = str.charAt (0);
		final String s2 = str.substring (2);
		final BigInteger decrypted = Crypt.decrypt (s2, encryptVersion);
		return (decrypted == null) ? null :
				create (decrypted, encryptVersion);
	}

	/**
	 * Builds the number by Horner's method: starting from zero, each step multiplies by the next
	 * field's radix and adds that field. This leaves evalPeriod most significant and random least,
	 * and the 3 in a base-10 slot is the check digit that create verifies.
	 */
	BigInteger encode () {
		assert (product >= 1 && product < 50) : product;
		assert (majorVersion >= 1 && majorVersion < 10) : majorVersion;
		return BigInteger.ZERO.multiply (Crypt.maxEvalPeriod).add
				(BigInteger.valueOf (evalPeriod)).multiply
				(Crypt.maxLogId).add (BigInteger.valueOf (logId))
				.multiply (Crypt.maxManual).add
				(BigInteger.valueOf (manual))
				.multiply (Crypt.maxMajorVersion).add (BigInteger
				.valueOf (majorVersion))
				.multiply (BigInteger.TEN).add (BigInteger.valueOf (3))
				.multiply (Crypt.maxProduct).add (BigInteger.valueOf
				(product)).multiply (Crypt.maxModTime).add
				(BigInteger.valueOf (modTime)).multiply (Crypt.maxHash)
				.add (BigInteger.valueOf (hash)).multiply
				(Crypt.maxDate).add (BigInteger.valueOf (expiry))
				.multiply (Crypt.maxRandom).add (BigInteger.valueOf
				(random));
	}

	String encodeStr () {
		final BigInteger b = encode ();
		// The ca prefix matches what create(String) dispatches on.
		return "ca" + Crypt.encrypt (b, 'c');
	}

	byte[] encodeBytes () {
		final BigInteger b = encode ();
		// Multiplies by cryptMultC modulo cryptModC twice before adding the check; create(byte[])
		// undoes this by applying cryptMultInvC twice.
		return Crypt.addCheck (b.multiply (Crypt.cryptMultC).mod
				(Crypt.cryptModC)
				.multiply (Crypt.cryptMultC).mod (Crypt.cryptModC)).toByteArray ();
	}

	/**
	 * If removeCheck yields a value, the 'c' constants are tried first, then the 'a' constants
	 * decoded as version 'b' and then 'a', and the first non-null Key wins. A null from
	 * removeCheck sends the raw bytes down the old path.
	 */
	public static Key create (final byte[] bytes) {
		final BigInteger b = Crypt.removeCheck (new BigInteger (bytes));
		if (b != null) {
			final BigInteger decrypted = b.multiply (Crypt.cryptMultInvC)
					.mod (Crypt.cryptModC)
					.multiply (Crypt.cryptMultInvC).mod (Crypt.cryptModC);
			Key produce = create (decrypted, 'c');
			if (produce == null) {
				final BigInteger ii = b.multiply (Crypt.cryptMultInvA)
						.mod (Crypt.cryptModA)
						.multiply (Crypt.cryptMultInvA).mod (Crypt.cryptModA);
				produce = create (ii, 'b');
				if (produce == null) {
					produce = create (ii, 'a');
				}
			}
			return produce;
		}
		// After the two inverse multiplications, the old scheme also divides off a trailing
		// maxRand part.
		final BigInteger decrypted = new BigInteger (bytes)
				.multiply (Crypt.oldCryptMultInv).mod (Crypt.oldCryptMod)
				.multiply (Crypt.oldCryptMultInv).mod (Crypt.oldCryptMod)
				.divide (Crypt.maxRand);
		return createOld (decrypted);
	}

	/**
	 * Packs a different selection and order of fields, with hash most significant, product least
	 * and check digit 6. Manual, random and evalPeriod are left out, and the result is encrypted
	 * as version 'a' behind an ad prefix.
	 */
	String getTransferKey () {
		assert (product >= 1 && product < 50) : product;
		assert (majorVersion >= 1 && majorVersion < 10) : majorVersion;
		final BigInteger b = BigInteger.ZERO.multiply (Crypt.maxHash).add
				(BigInteger.valueOf (hash)).multiply (Crypt.maxModTime)
				.add (BigInteger.valueOf (modTime)).multiply (BigInteger
				.TEN).add (BigInteger.valueOf (6)).multiply (Crypt.maxLogId)
				.add (BigInteger.valueOf (logId)).multiply (Crypt.maxDate)
				.add (BigInteger.valueOf (expiry)).multiply (Crypt.maxMajorVersion)
				.add (BigInteger.valueOf (majorVersion)).multiply (Crypt.maxProduct)
				.add (BigInteger.valueOf (product));
		return "ad" + Crypt.encrypt (b, 'a');
	}

	boolean isValid (final Details details, final String customerName,
					 final String organisation) {
		if (product != details.product) {
			return false;
		}
		if (majorVersion != details.majorVersion) {
			return false;
		}
		if (hash != Crypt.hash (customerName + organisation)) {
			return false;
		}
		if (random != details.random) {
			return false;
		}
		// Passes if modTime is within two of any one of the three recorded times; key 100 against
		// 97, 103 and 102 passes on the third.
		if (Math.abs (modTime - details.modTime) > 2 &&
				Math.abs (modTime - details.modTime1) > 2 &&
				Math.abs (modTime - details.modTime2) > 2) {
			return false;
		}
		return true;
	}

	// Expiry values 26, 31, 35, 37, 39 and 40 are special licence codes,
	// not day numbers.
	boolean hasExpired () {
		switch (expiry) {
			case 26:
			case 31:
				return false;
			case 35:
			case 37:
			case 39:
			case 40:
				return true;
			default:
				// With expiry 100, daysLeft is 0 on day 101, which is not yet expired, and -1 on
				// day 102, which is.
				return daysLeft () < 0;
		}
	}

	boolean isNewLicence () {
		return expiry == 26;
	}

	boolean isFullLicence () {
		return expiry == 31;
	}

	boolean isOldLicence () {
		return expiry == 37;
	}

	boolean isManual () {
		return manual != 0;
	}

	int daysLeft () {
		// Whole days since the Unix epoch in UTC, at 86400000 ms per day.
		final int today = (int) (System.currentTimeMillis () / 86400000L);
		// The +1 counts the expiry day itself, so expiry 100 on day 100 gives 1.
		return expiry - today + 1;
	}

	boolean hasValidExpiry () {
		switch (expiry) {
			case 26:
			case 31:
			case 35:
			case 37:
			case 39:
			case 40:
				return true;
			default:
		}
		final int daysLeft = daysLeft ();
		// Accepts dates from 29 days ahead down to 729 days past; daysLeft 29 passes but 30 does
		// not.
		return daysLeft < 30 && daysLeft > -730;
	}

	boolean checkDate () {
		switch (this.expiry) {
			case 26:
			case 31:
			case 35:
			case 37:
			case 39:
			case 40:
				return true;
			default:
		}

		final int today = (int) (System.currentTimeMillis () / 86400000L);

		int expiry = this.expiry;
		if (this.evalPeriod != 0) {
			// With evalPeriod 30 and expiry 100, startDate is 71, so only days 71 and 72 pass.
			final int startDate = expiry - (this.evalPeriod - 1);
			return today >= startDate && today <= startDate + 1;
		}
		// The plain window sits just before expiry: expiry 100 becomes 97, which accepts days 95
		// through 98.
		expiry -= 3;
		return today >= expiry - 2 && today <= expiry + 1;
	}

	@Override
	public boolean equals (final Object o) {
		if (!(o instanceof Key)) {
			return false;
		}
		final Key key = (Key) o;
		// Manual, random and evalPeriod are not compared, so keys that differ only in those fields
		// are equal.
		return key.product == this.product &&
				key.majorVersion == this.majorVersion &&
				key.modTime == this.modTime &&
				key.hash == this.hash &&
				key.expiry == this.expiry &&
				key.logId == this.logId;
	}
}
