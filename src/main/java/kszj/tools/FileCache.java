/*
 * Maps a URL to a file in a cache directory for downloaded images. The directory is chosen once in
 * the constructor, and the file name is the URL's hash.
 */
package kszj.tools;

import java.io.File;

import android.content.Context;
import android.os.Environment;

/**
 * Disk cache of downloaded images: KWT/cache on the external storage when it is
 * mounted, else the app's cache dir. A URL maps to a stable file name (its hash).
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "KWT/cache");
		} else {
			cacheDir = context.getCacheDir();
		}
		// If the external directory cannot be created, the internal cache dir is used instead.
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			cacheDir = context.getCacheDir();
		}
	}

	public File getFile(String url) {
		// hashCode can be negative, giving names such as "-12345"; two URLs with the same hash
		// share one file.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public String getFileName(String url) {
		return getFile(url).getAbsolutePath();
	}
}
