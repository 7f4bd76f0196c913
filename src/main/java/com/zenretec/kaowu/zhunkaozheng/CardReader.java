/*
 * Reads an identifier from an NFC tag passed in as a Parcelable. Tags supporting IsoDep get two
 * APDU exchanges, each checked by isOk, and the text before the trailing status word is returned.
 * Other tags fall back to the hex of their tag id. Every failure yields an empty string, and the
 * finally block closes the connection on every path after the try starts.
 */
package com.zenretec.kaowu.zhunkaozheng;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Parcelable;

import java.io.IOException;

/**
 * 读卡：IsoDep 卡选择证件号文件并读出身份证号（ASCII 数字）；只有 NfcA 的卡返回它的卡号（十六进制），
 * 读不到时返回 ""。
 */
public class CardReader {

	// SELECT 文件 0x0001，READ BINARY 18 字节
	private static final byte[] SELECT_ID = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x01 };
	private static final byte[] READ_ID = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x12 };

	public static String load(Parcelable p) {
		Tag tag = (Tag) p;
		IsoDep iso = IsoDep.get(tag);
		if (iso == null) {
			return toHex(tag.getId());
		}
		try {
			iso.connect();
			if (!isOk(iso.transceive(SELECT_ID))) {
				return "";
			}
			byte[] r = iso.transceive(READ_ID);
			if (!isOk(r)) {
				return "";
			}
			// The last two bytes are the status word isOk just verified, so they are dropped
			// before decoding; trim removes surrounding spaces.
			return new String(r, 0, r.length - 2, "US-ASCII").trim();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				iso.close();
			} catch (IOException e) {
			}
		}
	}

	// 应答以状态字 90 00 结尾为成功
	private static boolean isOk(byte[] r) {
		return r != null && r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0x00;
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Each byte becomes two uppercase hex digits, so a 4-byte id gives an 8-character
			// string.
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
