/*
 * Formats an int with at least two digits, e.g. 5 as 05.
 */
package com.zenretec.kscalendar;

import java.text.DecimalFormat;

public class NumberHelper {	
	public static String LeftPad_Tow_Zero(int str) {
		DecimalFormat df = new DecimalFormat("00");
		return df.format(str);
	}
}
