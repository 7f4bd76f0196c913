/*
 * Carries one file part of a multipart upload: the name sent for it, the file on disk, the form
 * field it belongs to and a content type. A null content type leaves the binary default in place.
 */
package kszj.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** One file part of a multipart upload: file name, file, form field and content type. */
public class FormFile {
	private String filname;
	private File file;
	private String parameterName;
	private String contentType = "application/octet-stream";

	public FormFile(String filname, File file, String parameterName, String contentType) {
		this.filname = filname;
		this.file = file;
		this.parameterName = parameterName;
		if (contentType != null) {
			this.contentType = contentType;
		}
	}

	public String getFilname() {
		return filname;
	}

	/**
	 * Opens a new stream on every call, so each caller must close its own; it throws
	 * FileNotFoundException if the file is missing when this is called, not when the object was
	 * built.
	 */
	public InputStream getInStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}
}
