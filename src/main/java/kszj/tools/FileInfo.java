/*
 * Holds one entry of the server's file list: id, name, path, type, size, owner id and name,
 * creation time and an open flag. It only stores values through getters and setters, without any
 * checks.
 */
package kszj.tools;

/** A file entry of the server's file list. */
public class FileInfo {
	private int fileId;
	private String fileName;
	private String path;
	private int fileType;
	/**
	 * Size and creation time are kept as the text received, not as numbers or dates.
	 */
	private String size;
	private int createUser;
	private String createUsername;
	private String createTime;
	private int canopen;

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getCreateUser() {
		return createUser;
	}

	public void setCreateUser(int createUser) {
		this.createUser = createUser;
	}

	public String getCreateUsername() {
		return createUsername;
	}

	public void setCreateUsername(String createUsername) {
		this.createUsername = createUsername;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setCanopen(int canopen) {
		this.canopen = canopen;
	}
}
