package net.cyronor.android.g3watchdogpro.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.cyronor.android.g3watchdogpro.compat.Base64;

/**
 * Signs the texts handed to the SMS companion app, so that it only sends texts from this app. The
 * keys are shared with the companion app; these are placeholder values to be replaced by its own.
 */
public final class SignatureUtil {

	public static final String FIRST_KEY = "REPLACE_WITH_FIRST_SMS_KEY";
	public static final String SECOND_KEY = "REPLACE_WITH_SECOND_SMS_KEY";

	/** Returns the HMAC-SHA1 of the text with the key, in hexadecimal. */
	public static String sign(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns the signature in Base64. */
	public static String encode(String signature) {
		try {
			return Base64.encodeBase64(signature.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private SignatureUtil() { /* Prevent instantiation */ }
}
