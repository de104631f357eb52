package net.cyronor.android.g3watchdogpro.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Salt and one-way password digest used by SettingsManager to store the settings password.
 */
public final class CryptoUtil {

	/** Returns 8 random bytes. */
	public static byte[] generateSalt() throws NoSuchAlgorithmException {
		byte[] salt = new byte[8];
		SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
		return salt;
	}

	/** Returns the SHA-1 digest of the password's UTF-8 bytes followed by the salt. */
	public static byte[] encrypt(String password, byte[] salt) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(password.getBytes("UTF-8"));
		digest.update(salt);
		return digest.digest();
	}

	private CryptoUtil() { /* Prevent instantiation */ }
}
