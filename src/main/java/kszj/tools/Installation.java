/*
 * Gives the app an identifier that stays the same across runs of one install. The first call
 * writes a random UUID to a file in the app's files directory unless that file exists. It then
 * reads the whole file back and caches the text in a static field for the rest of the process.
 */
package kszj.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

import android.content.Context;

/** One random id per install, kept in the file INSTALLATION of the app's files dir. */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * synchronized so two first calls cannot both create the file; later calls return the cached
	 * value without touching the disk. Any I/O failure becomes a RuntimeException and leaves sID
	 * null, so the next call tries again.
	 */
	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				// The id is always read from the file, so one written by an earlier run wins over
				// a fresh UUID.
				RandomAccessFile f = new RandomAccessFile(installation, "r");
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				f.close();
				sID = new String(bytes);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
