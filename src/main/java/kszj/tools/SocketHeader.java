/*
 * A plain holder for one decoded packet from the message server. Its fields mirror, in the same
 * order, the header that SocketIO writes, plus the body bytes.
 */
package kszj.tools;

/**
 * 消息头：命令类型、来源id、目的id、序列号、消息体长度、来源设备类型，以及消息体
 */
public class SocketHeader {
	private int command_id;
	private int from;
	private int to;
	/**
	 * callid is the only 8-byte header field, at offset 12.
	 */
	private long callid;
	/**
	 * Nothing here ties meslength to body.length; they agree only if whoever fills the holder sets
	 * both.
	 */
	private int meslength;
	private int isiphone;
	private byte[] body;

	public int getCommand_id() {
		return command_id;
	}

	public void setCommand_id(int command_id) {
		this.command_id = command_id;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public long getCallid() {
		return callid;
	}

	public void setCallid(long callid) {
		this.callid = callid;
	}

	public int getMeslength() {
		return meslength;
	}

	public void setMeslength(int meslength) {
		this.meslength = meslength;
	}

	public int getIsiphone() {
		return isiphone;
	}

	public void setIsiphone(int isiphone) {
		this.isiphone = isiphone;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
