/*
 * Builds and sends the packets of the message-server protocol. Each send method encodes its body
 * and wraps it in the header through getSocketBytes. It then writes the packet with send, which
 * flushes at once. The conversion helpers are public for code that decodes incoming headers. The
 * header's length field is always computed from the body, so a caller cannot make the two
 * disagree.
 */
package kszj.tools;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 与消息服务器通信的数据包编解码。
 * 包 = 28字节消息头 + 消息体。消息头依次为：命令类型(4) 来源id(4) 目的id(4) 序列号(8) 消息体长度(4) 设备类型(4)。
 * 所有整数、长整数、浮点数均为低字节在前（小端）；好友状态(命令5)的消息体为高字节在前，读取时用ReversEndian翻转。
 */
public class SocketIO {
	public static final int HEADER_LENGTH = 28;

	// 字节数组转int（低位在前）
	public static int bytesToInt(byte[] b) {
		// Reads only the first four bytes, lowest first: {1,0,0,0} is 1 and {0,1,0,0} is 256.
		// Masking with 0xff stops negative bytes from sign-extending.
		return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16)
				| ((b[3] & 0xff) << 24);
	}

	// int转字节数组（低位在前）
	public static byte[] int2byte(int n) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Example: 258 gives {2,1,0,0}; a negative int keeps its two's-complement bytes, so -1
			// gives four 0xFF.
			b[i] = (byte) (n >> (8 * i));
		}
		return b;
	}

	// 字节数组转long（低位在前）
	public static long byte2long(byte[] b) {
		long n = 0;
		// Walking from b[7] down shifts earlier bytes higher, so b[0] ends up lowest; the array
		// needs at least 8 bytes.
		for (int i = 7; i >= 0; i--) {
			n = (n << 8) | (b[i] & 0xff);
		}
		return n;
	}

	public static byte[] long2byte(long n) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (n >> (8 * i));
		}
		return b;
	}

	public static double byteToDouble(byte[] b) {
		// The eight bytes are the IEEE 754 bit pattern, stored lowest byte first like the other
		// fields.
		return Double.longBitsToDouble(byte2long(b));
	}

	public static byte[] double2byte(double d) {
		return long2byte(Double.doubleToLongBits(d));
	}

	// 取前count个字节，big为false时翻转字节顺序
	public static byte[] ReversEndian(byte[] b, int count, boolean big) {
		byte[] data = new byte[count];
		for (int i = 0; i < count; i++) {
			// Example: b={1,2,3,4}, count 4, big false gives {4,3,2,1}. bytesToInt then reads that
			// as 0x01020304, the big-endian value of the input. Throws if b is shorter than count.
			data[i] = big ? b[i] : b[count - 1 - i];
		}
		return data;
	}

	// 消息头（消息体长度为0）
	public static byte[] getSocketHeaderBytes(int command_id, int from, int to,
			long callid, int isiphone) {
		return getSocketBytes(null, command_id, from, to, callid, isiphone);
	}

	// 消息头 + 消息体
	public static byte[] getSocketBytes(byte[] body, int command_id, int from,
			int to, long callid, int isiphone) {
		// A null or empty body gives a bare 28-byte header whose length field is 0.
		int length = body == null ? 0 : body.length;
		byte[] buffer = new byte[HEADER_LENGTH + length];
		// The offsets 0, 4, 8, 12, 20 and 24 fill exactly HEADER_LENGTH 28 bytes, with the 8-byte
		// callid taking bytes 12 to 19.
		System.arraycopy(int2byte(command_id), 0, buffer, 0, 4);
		System.arraycopy(int2byte(from), 0, buffer, 4, 4);
		System.arraycopy(int2byte(to), 0, buffer, 8, 4);
		System.arraycopy(long2byte(callid), 0, buffer, 12, 8);
		System.arraycopy(int2byte(length), 0, buffer, 20, 4);
		System.arraycopy(int2byte(isiphone), 0, buffer, 24, 4);
		if (length > 0) {
			System.arraycopy(body, 0, buffer, HEADER_LENGTH, length);
		}
		return buffer;
	}

	private static void send(DataOutputStream os, byte[] buffer)
			throws IOException {
		os.write(buffer);
		// flush pushes each packet out at once instead of leaving it in the stream's buffer.
		os.flush();
	}

	// 聊天消息 命令4
	public static void sendMes(String mes, int from, int to, long callid,
			DataOutputStream os, int isiphone) throws IOException {
		// The length field counts UTF-8 bytes, not characters: two Chinese characters make a
		// 6-byte body.
		send(os, getSocketBytes(mes.getBytes("utf-8"), 4, from, to, callid,
				isiphone));
	}

	// 请求好友位置 命令6
	public static void sendLocation(Context context, int from, int to,
			long callid, DataOutputStream os, boolean isrequest, int isiphone)
			throws IOException {
		// A header-only packet; the friend asked is identified only by to.
		send(os, getSocketHeaderBytes(6, from, to, callid, isiphone));
	}

	// 应答位置请求 命令7：纬度、经度，拒绝或无法获取时为0,0
	public static void sendQuestLocation(Context context, int from, int to,
			long callid, DataOutputStream os, boolean isaggress, int isiphone)
			throws IOException {
		// Both coordinates stay 0 when the request is refused or when MyToos.getLocalLocation
		// returns null. Otherwise the lat and lng values are parsed from their string form.
		double lat = 0, lng = 0;
		if (isaggress) {
			HashMap<String, Object> location = MyToos.getLocalLocation(context);
			if (location != null) {
				lat = Double.valueOf(location.get("lat").toString());
				lng = Double.valueOf(location.get("lng").toString());
			}
		}
		// The 16-byte body holds latitude in bytes 0 to 7 and longitude in bytes 8 to 15.
		byte[] body = new byte[16];
		System.arraycopy(double2byte(lat), 0, body, 0, 8);
		System.arraycopy(double2byte(lng), 0, body, 8, 8);
		send(os, getSocketBytes(body, 7, from, to, callid, isiphone));
	}

	// 添加好友 命令9：验证信息
	public static void addFriend(String mes, int from, int to, long callid,
			DataOutputStream os, int isiphone) throws IOException {
		send(os, getSocketBytes(mes.getBytes("utf-8"), 9, from, to, callid,
				isiphone));
	}

	// 应答添加好友 命令10：1同意 0拒绝
	public static void readdFriend(int isaggress, int from, int to,
			long callid, DataOutputStream os, int isiphone) throws IOException {
		// The 4-byte body is the answer as an int.
		send(os, getSocketBytes(int2byte(isaggress), 10, from, to, callid,
				isiphone));
	}

	// 请求好友列表某页 命令11：页码
	public static void sendFriendRequest(int page, int from, int to,
			long callid, DataOutputStream os, int isiphone) throws IOException {
		// This overload and the next both use command 11. They differ only in body length: 4 bytes
		// of page here, or 8 bytes of page then group id.
		send(os, getSocketBytes(int2byte(page), 11, from, to, callid, isiphone));
	}

	// 请求分组好友某页 命令11：页码、分组id
	public static void sendFriendRequest(int page, int groupid, int from,
			int to, long callid, DataOutputStream os, int isiphone)
			throws IOException {
		byte[] body = new byte[8];
		System.arraycopy(int2byte(page), 0, body, 0, 4);
		System.arraycopy(int2byte(groupid), 0, body, 4, 4);
		send(os, getSocketBytes(body, 11, from, to, callid, isiphone));
	}
}
