/*
 * Builds the result one character at a time: basic CJK ideographs are looked up with pinyin4j and
 * everything else is copied. The format gives lowercase, toneless output with ü written as v.
 */
package com.zenretec.communication;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，供PinyinComparator排序用
 */
public class PingYinUtil {
	/**
	 * 汉字换成小写无声调的拼音，其它字符原样保留："张3" -> "zhang3"
	 */
	public static String getPingYin(String inputString) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		char[] input = inputString.trim().toCharArray();
		StringBuilder output = new StringBuilder();
		try {
			for (int i = 0; i < input.length; i++) {
				String[] temp = null;
				// Only U+4E00 to U+9FA5 is looked up; other characters, and characters with no
				// reading, pass through unchanged.
				if (Character.toString(input[i]).matches("[\\u4E00-\\u9FA5]+"))
					temp = PinyinHelper.toHanyuPinyinStringArray(input[i], format);
				// A character with several readings uses the first one pinyin4j returns.
				if (temp != null && temp.length > 0)
					output.append(temp[0]);
				else
					output.append(input[i]);
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return output.toString();
	}
}
