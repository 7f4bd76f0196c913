/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS5 padding and returns the ciphertext as
 * uppercase hex.
 */
package kszj.tools;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of a short text with a key derived from a seed (the first
 * 16 bytes of SHA-256 of the seed, so the same seed always gives the same key);
 * the result is hex.
 */
public class SimpleCrypto {

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] key = new byte[16];
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 0, key, 0, 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// With no IV, the same seed and text always give the same output. Padding rounds up to
		// whole 16-byte blocks: a 5-byte text gives 16 bytes, a 16-byte text gives 32.
		byte[] result = cipher.doFinal(cleartext.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : result) {
			// Two uppercase hex digits per byte, so 16 cipher bytes give 32 characters.
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}
}
