/*
 * Encodes bytes as standard Base64 on one line, through the platform encoder with NO_WRAP so no
 * line breaks are added.
 */
package kszj.tools;

/** Standard Base64 (no line breaks). */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
