/*
 * Serializable bean holding one chat message, accessed only through getters and setters;
 * ChatAdapter reads the sender name, content and send time.
 */
package kszj.tools;

import java.io.Serializable;

public class ChatMessage implements Serializable {
	private int fid;
	private int myid;
	private boolean iscome;
	/**
	 * ChatAdapter shows this with a trailing colon, and an empty value turns that row blue.
	 */
	private String peoname;
	private String content;
	private String sendtime;
	
	public int getFid() {
		return fid;
	}
	public void setFid(int fid) {
		this.fid = fid;
	}
	public int getMyid() {
		return myid;
	}
	public void setMyid(int myid) {
		this.myid = myid;
	}
	public boolean isIscome() {
		return iscome;
	}
	public void setIscome(boolean iscome) {
		this.iscome = iscome;
	}
	public String getPeoname() {
		return peoname;
	}
	public void setPeoname(String peoname) {
		this.peoname = peoname;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSendtime() {
		return sendtime;
	}
	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}
	

}
