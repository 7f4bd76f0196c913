/*
 * Decrypts a Base64 string with DES in CBC mode and PKCS5 padding and returns the UTF-8 text. Any
 * failure, such as bad Base64, a short key or wrong padding, gives null instead of an exception.
 */
package kszj.tools;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES decryption of scanned QR text: the text is Base64 of DES/CBC/PKCS5Padding
 * ciphertext, keyed (and IV'd) with the first 8 bytes of the key; the clear text is UTF-8.
 */
public class DESUtil {

	/** Returns the clear text, or null when the data cannot be decrypted. */
	public static String decode(String key, String data) {
		try {
			// DESKeySpec and the IV each need at least 8 bytes of the key; a shorter key throws
			// and leads to null.
			byte[] k = key.getBytes("UTF-8");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)),
					new IvParameterSpec(k, 0, 8));
			// DEFAULT decoding also accepts line breaks in the scanned text.
			byte[] clear = cipher.doFinal(android.util.Base64.decode(data, android.util.Base64.DEFAULT));
			return new String(clear, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
