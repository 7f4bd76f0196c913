/*
 * Builds friend maps from two wire forms of the friend list: one @-separated string per friend, or
 * a JSON array. Both parsers hand the fields they read to getFriend, so every friend gets the same
 * keys whichever form it came from. Fields the list does not carry get fixed defaults. Bad string
 * entries are skipped, and a bad JSON array ends parsing early.
 */
package kszj.tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a friend list into the friend maps the screens and TService read:
 * id, mId, fId, nick, gid, name, on, phoneon, badge, newmessage (the same
 * shape DataBase.getLastChat builds).
 */
public class Friend {

	/** Entries of the message server's friend list: "fid@name[@on[@phoneon]]". */
	public static ArrayList<HashMap<String, Object>> getFriends(String[] entries) {
		ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
		for (String entry : entries) {
			String[] f = entry.trim().split("@");
			// Entries with fewer than two fields, or whose first field fails MyToos.isInteger, are
			// dropped, so "x@y" gives no friend. A name containing @ keeps only the part before
			// it.
			if (f.length < 2 || !MyToos.isInteger(f[0])) {
				continue;
			}
			// A missing or non-integer on or phoneon becomes 0: "12@x@1" gives fid 12, name x, on
			// 1, phoneon 0.
			friends.add(getFriend(Integer.parseInt(f[0]), f[1],
					f.length > 2 && MyToos.isInteger(f[2]) ? Integer.parseInt(f[2]) : 0,
					f.length > 3 && MyToos.isInteger(f[3]) ? Integer.parseInt(f[3]) : 0));
		}
		return friends;
	}

	/** The server's friend list: a JSON array of {id, name, on, phoneon}. */
	public static ArrayList<HashMap<String, Object>> getMapFriends(String json) {
		ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray jArr = new JSONArray(json);
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				// fId wins over id; with neither present optInt yields 0, and a missing name
				// yields an empty string.
				friends.add(getFriend(jObj.optInt("fId", jObj.optInt("id")),
						jObj.optString("name"), jObj.optInt("on"), jObj.optInt("phoneon")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return friends;
	}

	private static HashMap<String, Object> getFriend(int fid, String name, int on, int phoneon) {
		HashMap<String, Object> friend = new HashMap<String, Object>();
		// -1 marks id, mId, nick and gid as unknown; badge starts at 0 and newmessage empty.
		friend.put("id", -1);
		friend.put("mId", -1);
		friend.put("fId", fid);
		friend.put("nick", -1);
		friend.put("gid", -1);
		friend.put("name", name);
		friend.put("on", on);
		friend.put("phoneon", phoneon);
		friend.put("badge", 0);
		friend.put("newmessage", "");
		return friend;
	}
}
