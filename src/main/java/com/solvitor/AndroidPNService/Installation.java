/*
 * getUDID returns the id saved in the preferences file. Only when none is saved does it make a
 * random UUID, strip the dashes to get 32 hex characters, and commit that before returning it.
 */
package com.solvitor.AndroidPNService;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id the push module logs in with: a random id made on first use and kept in the
 * module's own preferences file, so it stays the same for this install.
 */
public class Installation {
	private static final String UserFileName = "tuisonguserinfomation";

	/**
	 * Synchronized so that two first calls cannot each make and store a different id.
	 */
	public static synchronized String getUDID(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(UserFileName, Context.MODE_PRIVATE);
		String udid = sp.getString("_tuisong_installation", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("_tuisong_installation", udid).commit();
		}
		return udid;
	}
}
