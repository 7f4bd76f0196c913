/*
 * Static helpers for an Android client. Most methods read or write one key in the "userinfomation"
 * SharedPreferences file, so a value stored by a SaveX/setX call is what the matching getX
 * returns; when the key was never written, the getter returns a fixed default (usually "", false
 * or 1). Other helpers append the stored session values to URLs, MD5-sign request parameters,
 * convert timestamps and map coordinates, check input with regexes, delete files, and keep several
 * '@'/'@@'-delimited list strings that are always read, merged and rewritten whole. The class has
 * no instance state. Everything shared lives in preferences or in the mutable statics TuiSongAppId
 * and BaseServerService, and every write uses the synchronous commit().
 */
package kszj.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kszj.kwt.Login;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

//一些常用的工具

public class MyToos {
	public static final String BaseUrl = "http://portal.example/";
	/**
	 * Mutable and read at call time by getDevno and asyncLoginTS, so changing it changes both the
	 * device number and the registration token built from it.
	 */
	public static String TuiSongAppId="YOUR_PUSH_APP_ID";
	public static String BaseServerService="https://api.vendor.example/api/service?";
	/**
	 * Joined with the package name of Login and "/shared_prefs" to reach the app-private
	 * preferences directory in DeleteAllFiles.
	 */
	public static final String DATA_URL = "/data/data/";
	public static final String SHARED_MAIN_XML = "main.xml";
	/**
	 * Keeps its ".xml" suffix: DeleteAllFiles uses it as a file name and getLocalCookies uses it
	 * as a preferences name, while every other accessor uses USERFILENAME.
	 */
	public static final String USERFILE = "userinfomation.xml";
	public static final String USERFILENAME = "userinfomation";// 用于存放包信息
	public static void DeleteAllFiles() {
		// Resolves to /data/data/<Login's package>/shared_prefs/userinfomation.xml; the delete is
		// skipped when no such file exists.
		File xml_file = new File(DATA_URL + Login.class.getPackage().getName().toString() + "/shared_prefs", USERFILE);
		if (xml_file.exists()) {
			xml_file.delete();
		}
		// Clears everything inside the KWT folder on external storage but keeps the folder itself,
		// because delAllFile never removes the directory it is given.
		delAllFile(Environment.getExternalStorageDirectory() + "/KWT/");
		delAllFile(Login.class.getPackage().getName().toString() + "/shared_prefs");
	}

	// 删除指定文件夹下所有文件
	// param path 文件夹完整绝对路径
	public static void delAllFile(String path) {
		// Deletes the contents of a directory recursively while leaving the directory itself in
		// place. It returns quietly when the path is missing or names a plain file, and individual
		// delete failures are ignored.
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator: "/sdcard/KWT/" + "a.jpg" and "/sdcard/KWT" + "/" +
			// "a.jpg" both give "/sdcard/KWT/a.jpg".
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				try {
					temp.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (temp.isDirectory()) {
				// A subdirectory has to be emptied before File.delete can remove it, so its
				// contents are cleared first and delFolder then deletes it. The subpath is joined
				// with a literal "/" whether or not path already ends in one.
				delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
				delFolder(path + "/" + tempList[i]);// 再删除空文件夹
			}
		}
	}

	// 删除文件夹
	// param folderPath 文件夹完整绝对路径

	public static void delFolder(String folderPath) {
		try {
			// Clearing the contents first is required because File.delete returns false for a
			// non-empty directory. When called from delAllFile, this second pass finds the folder
			// already empty.
			delAllFile(folderPath); // 删除完里面所有内容
			String filePath = folderPath;
			filePath = filePath.toString();
			java.io.File myFilePath = new java.io.File(filePath);
			// A failed delete only returns false, which is not checked, so a folder that still
			// holds an undeletable file stays in place silently.
			myFilePath.delete(); // 删除空文件夹
		} catch (Exception e) {
			System.out.println("删除文件夹操作出错");
			e.printStackTrace();

		}
	}

	// 从本地xml文件获得

	public static CookieStore getLocalCookies(Context context) {
		// Rebuilds a cookie store from numbered preference pairs. With "cookiecount" = 2 it reads
		// cookiename0/cookievalue0 and cookiename1/cookievalue1. Each cookie carries only a name
		// and a value, with no domain, path or expiry.
		CookieStore store = new BasicCookieStore();
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILE, 0);
		int cookiecoutn = sharedata1.getInt("cookiecount", 0);
		// No stored cookies yields null rather than an empty store, so callers must check for null
		// before using the result.
		if (cookiecoutn <= 0) {
			store = null;
		} else {
			for (int i = 0; i < cookiecoutn; i++) {
				String cookiename = sharedata1.getString("cookiename" + i, "");
				String cookievalue = sharedata1.getString("cookievalue" + i, "");
				System.out.println("获取的cookie:" + cookiename);
				BasicClientCookie bc = new BasicClientCookie(cookiename, cookievalue);
				store.addCookie(bc);

			}
		}
		return store;
	}

	// 获取用户ID
	public static String getUserId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		// Unlike the other user getters, this one defaults to "0" rather than "", so an unset user
		// id still looks like a number.
		String kaoquname = sharedata1.getString("login_userid", "0");
		return kaoquname;
	}

	// 获取用户名称
	public static String getUserName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquname = sharedata1.getString("login_username", "");
		return kaoquname;
	}

	// 获取用户简称
	public static String getUserShortName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquname = sharedata1.getString("shortname", "");
		return kaoquname;
	}
	// 获取用户手机号

	public static String getUserMobilee(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquname = sharedata1.getString("mobile", "");
		return kaoquname;
	}
	// 获取用户密码

	public static String getUserPwd(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquname = sharedata1.getString("login_userpwd", "");
		return kaoquname;
	}

	// 转换为请求url
	public static String tranUrl(Context context, String url) {
		// Adds the stored session token and session key to a URL. The separator depends on whether
		// a query string already exists: "list?p=1" becomes "list?p=1&token=T&uid=K", and "list"
		// becomes "list?token=T&uid=K". Neither value is URL-encoded here.
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String sessionkey = sharedata1.getString("sessionKey", "");
		String sessiontoken = sharedata1.getString("sessiontoken", "");
		// 进行url拼装
		if (url.contains("?")) {
			// The "uid" parameter carries the value stored under "sessionKey", not the value
			// returned by getUserId.
			url = url + "&token=" + sessiontoken + "&uid=" + sessionkey;
		} else {
			url = url + "?token=" + sessiontoken + "&uid=" + sessionkey;
		}
		return url;
	}

	// 获取session
	public static String getSessionKey(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String sessionkey = sharedata1.getString("sessionKey", "");
		return sessionkey;
	}

	// 是否通知更新
	public static void setUpdateNotice(Context context, boolean isnotice) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor ed = sharedata1.edit();
		ed.putBoolean("isnotice", isnotice);
		ed.commit();
	}

	// 是否通知更新
	public static boolean getUpdateNotice(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		// Defaults to true, so update notices stay on until setUpdateNotice(context, false) has
		// been called.
		return sharedata1.getBoolean("isnotice", true);
	}

	// 获取token
	public static String getSessionToken(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String sessiontoken = sharedata1.getString("sessiontoken", "");
		return sessiontoken;
	}

	// 保存考区信息
	public static void SaveKaoqu(Context context, String name, String id, String leaf) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("user.kaoquid", id);
		edit.putString("user.kaoquname", name);
		// The key is spelled "user.kaoqleaf"; getSavedKaoquLeaf reads the same spelling, so any
		// rename must change both methods together.
		edit.putString("user.kaoqleaf", leaf);
		edit.commit();
	}

	// 获取考区信息
	public static String getSavedKaoquName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquname = sharedata1.getString("user.kaoquname", "");
		return kaoquname;
	}

	public static String getSavedKaoquId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquid = sharedata1.getString("user.kaoquid", "");
		return kaoquid;
	}

	public static String getSavedKaoquLeaf(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kaoqleaf", "");
		return kaoquleaf;
	}

	// 保存考点信息
	public static void SaveKaoDian(Context context, String name, String id) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("user.kaodianname", name);
		edit.putString("user.kaodianid", id);
		edit.commit();
	}

	// 获取考点信息
	public static String getSavedKaodianName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kaodianname", "");
		return kaoquleaf;
	}

	
	public static String getSavedKaodianId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kaodianid", "");
		return kaoquleaf;
	} 
	public static void SaveXmtUser(Context context, String name, String pwd) {
		// Prints the user name to standard output before storing it. The name and password saved
		// here are exactly what getXMTURL later encodes and hashes.
		System.out.println(name);
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("xmtuser.username", name);
		edit.putString("xmtuser.userpwd", pwd);
		edit.commit();
	}

	// 获取学校通用户名
	public static String getSavedXmtUsername(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("xmtuser.username", "");
		return kaoquleaf;
	}

	// 获取学校通密码
	public static String getSavedXmtUserpwd(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("xmtuser.userpwd", "");
		return kaoquleaf;
	}

	// 保存课目信息
	public static void SaveKeMu(Context context, String name, String id) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("user.kemuname", name);
		edit.putString("user.kemuid", id);
		edit.commit();
	}

	// 获取课目信息
	public static String getSavedKeMuName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kemuname", "");
		return kaoquleaf;
	}

	public static String getSavedKeMuId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kemuid", "");
		return kaoquleaf;
	}

	// 保存考试信息
	public static void SaveKaoshi(Context context, String name, String id) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("user.kaoshiname", name);
		edit.putString("user.kaoshiid", id);
		edit.commit();
	}

	// 获取考试信息
	public static String getSavedKaoShiName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kaoshiname", "");
		return kaoquleaf;
	}

	public static String getSavedKaoShiId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kaoshiid", "");
		return kaoquleaf;
	}

	// 保存默认发射点信息
	public static void SaveDefaultArea(Context context, String name, String id, String isleaf) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("user.defaultarea", name);
		edit.putString("user.defaultareaid", id);
		// The leaf flag is stored as a String, not a boolean, and getSavedDefaultAreaLeaf returns
		// it unchanged.
		edit.putString("user.defaultarealeaf", isleaf);
		edit.commit();
	}

	// 获取默认发射点信息
	public static String getSavedDefaultAreaName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.defaultarea", "");
		return kaoquleaf;
	}

	public static String getSavedDefaultAreaId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.defaultareaid", "");
		return kaoquleaf;
	}

	public static String getSavedDefaultAreaLeaf(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.defaultarealeaf", "");
		return kaoquleaf;
	}

	// 保存考试年度信息
	public static void SaveKSYear(Context context, String ksyear, String id) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("user.ksyear", ksyear);
		edit.putString("user.ksyearid", id);
		edit.commit();
	}

	// 获取考试年度信息
	public static String getSavedKSYearName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.ksyear", "");
		return kaoquleaf;
	}

	public static String getSavedKSYearId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.ksyearid", "");
		return kaoquleaf;
	}

	// 保存考试类型信息
	public static void SaveKSType(Context context, String kstype, String id) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("user.kstype", kstype);
		edit.putString("user.kstypeid", id);
		edit.commit();
	}

	// 获取考试类型信息
	public static String getSavedKSTypeName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kstype", "");
		return kaoquleaf;
	}

	public static String getSavedKSTypeId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("user.kstypeid", "");
		return kaoquleaf;
	}

	// 保存记住密码信息
	public static void setRemPwd(Context context, boolean isrem) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putBoolean("user.rempwd", isrem);
		edit.commit();
	}

	public static boolean getRemPwd(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		// Both "remember password" and "auto login" default to false when they have never been
		// set.
		boolean isrem = sharedata.getBoolean("user.rempwd", false);
		return isrem;
	}

	// 保存自动登录信息
	public static void setAutoLogin(Context context, boolean isauto) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putBoolean("user.autologin", isauto);
		edit.commit();
	}

	public static boolean getAutoLogin(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		boolean isrem = sharedata.getBoolean("user.autologin", false);
		return isrem;
	}

	// md5
	public static String getMD5Str(String input) {

		// Returns the MD5 of the input's UTF-8 bytes as 32 lower-case hex characters. Each byte is
		// masked with 0xFF so negative bytes print as two digits (byte -1 gives "ff"), and a
		// single-digit value gets a leading '0' (byte 0x0A gives "0a").
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(input.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			// Terminates the whole process when MD5 is unavailable, rather than returning an error
			// to the caller.
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return md5StrBuff.toString();
	}

	// utf8 转gb2312

	public static String utf8Togb2312(String text) {
		// Undoes URL escaping in two passes. First '+' becomes a space and each "%XX" becomes the
		// char with that byte value, so "a%20b+c" gives "a b c". Then those chars are turned back
		// into ISO-8859-1 bytes and decoded as UTF-8, so multi-byte escapes form a single
		// character.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '+':
				sb.append(' ');
				break;
			case '%':
				try {
					// Takes the next two characters as hex. Non-hex digits are rethrown as
					// IllegalArgumentException; fewer than two characters after '%' make substring
					// throw StringIndexOutOfBoundsException instead.
					sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException();
				}
				i += 2;
				break;
			default:
				sb.append(c);
				break;
			}
		}
		// Undo conversion to external encoding
		String result = sb.toString();
		// Stays null when the re-decoding throws, so the method can return null as well as a
		// string.
		String res = null;
		try {
			byte[] inputBytes = result.getBytes("8859_1");
			res = new String(inputBytes, "UTF-8");
		} catch (Exception e) {
		}
		return res;
	}

	// 获取学校通网址信息
	public static String getXMTURL(Context context, String method) throws UnsupportedEncodingException {

		// The user name is URL-encoded as GB2312 and then lower-cased, which also lower-cases the
		// hex in its escapes (for example "%D6" becomes "%d6"); the server side has to hash the
		// same form.
		String un = URLEncoder.encode(getSavedXmtUsername(context), "gb2312");
		un = un.toLowerCase();
		String pwd = getSavedXmtUserpwd(context);
		String md5pwd = getMD5Str(pwd);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date();
		// t is the device's local time in the form yyyyMMddHHmmss, so the signature depends on the
		// device clock matching what the server accepts.
		String t = format.format(now);
		String ut = un + t + md5pwd;
		// key = MD5(un + t + MD5(pwd)). For un "abc" it hashes "abc", then the 14 digits of t,
		// then the 32-character password hash, so the raw password never appears in the URL.
		String key = getMD5Str(ut);
		String urlstr = "http://monitor.example:8080/mobsvs.do?method=" + method + "&un=" + un + "&t=" + t + "&key="
				+ key;
		return urlstr;
	}

	// 获取地区名称
	public static String getUserAreaName(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("areaname", "");
		return kaoquleaf;
	}

	public static String getUserAreaId(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String kaoquleaf = sharedata1.getString("areaid", "");
		return kaoquleaf;
	}

	// 是否GPS后台定位
	public static void setGPSbg(Context context, boolean isauto) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putBoolean("user.gpsbg", isauto);
		edit.commit();
	}

	public static boolean getGPSbg(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		boolean isrem = sharedata.getBoolean("user.gpsbg", true);
		return isrem;
	}

	public static boolean checkPhone(String phone) {
		// Accepts exactly 11 digits that start with 13, 158 or 159: "13812345678" passes and
		// "15012345678" fails.
		Pattern pattern = Pattern.compile("^(13\\d{9}|15[89]\\d{8})$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	// 判断身份证
	public static boolean isIdCard(String idCard) {
		boolean flag = false;
		// Checks shape only: either 17 digits followed by a digit, X or x, or exactly 15 digits.
		// No checksum, birth date or region is validated.
		Pattern pattern15 = Pattern.compile("(^\\d{17}[\\dXx]$)|(^\\d{15}$)");
		Matcher matcher15 = pattern15.matcher(idCard);
		boolean m1 = matcher15.matches();
		flag = m1;
		return flag;
	}

	public static String replaceRexStr(String source) {
		// Matches tokens such as "[/05]" or "[/012]": the group captures the one or two digits
		// after "/0", so "[/0123]" is left alone.
		String regex = "\\[/0([0-9]{1,2})\\]";
		// "0$1" puts the '0' back in front of the captured digits, so "[/012]" becomes "<img
		// src='012'/>". The backslashes make the replacement emit '<' and '>' literally.
		String replacement = "\\<img src='0$1'/\\>";
		return source.replaceAll(regex, replacement);
	}

	// 保存本地好友列表
	public static void SaveLocalFriends(Context context, String friendsstr, String username) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		// The key is the user name followed directly by "friendsstr", so each user name keeps its
		// own friend string.
		edit.putString(username + "friendsstr", friendsstr);
		edit.commit();
	}

	// 读取本地好友列表
	public static String getLocalFriends(Context context, String username) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String localfs = sharedata1.getString(username + "friendsstr", "");
		return localfs;
	}

	/**
	 * Appends a group to the current user's '@'-separated group list: "" plus "A" gives "A", then
	 * adding "B" gives "A@B". Duplicates are not checked, so adding "A" again gives "A@B@A".
	 */
	public static void addFriendGroup(Context context, String groupname) {
		String storestr = getFriendGroups(context);
		if (storestr.length() > 0) {
			storestr = storestr + "@" + groupname;
		} else {
			storestr = groupname;
		}
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		String username = getUserName(context);
		// Both this method and saveFriendGroup key the list by "friendgroup_" plus getUserName, so
		// switching users switches lists; saveFriendGroup overwrites the whole string.
		edit.putString("friendgroup_" + username, storestr);
		edit.commit();
	}

	public static void saveFriendGroup(Context context, String groupname) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		String username = getUserName(context);
		edit.putString("friendgroup_" + username, groupname);
		edit.commit();
	}

	public static String getFriendGroups(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String username = getUserName(context);
		String groups = sharedata1.getString("friendgroup_" + username, "");
		return groups;
	}

	// 保存应用列表
	public static void saveApplist(Context context, String applist) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("appliststr", applist);
		edit.commit();
	}

	// 获取应用列表
	public static String getAppliststr(Context context) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String appliststr = sharedata1.getString("appliststr", "");
		return appliststr;
	}

	// 是否有试卷清点未完成
	public static void saveHasShijuanQingdian(Context context) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		// Within this file the flag is only ever set to true, and it is stored per user name.
		edit.putBoolean("shijuanqingdian_" + getUserName(context), true);
		edit.commit();
	}

	// 是否有试卷清点未完成
	public static boolean getHasShijuanQingdian(Context context) {
		SharedPreferences share = context.getSharedPreferences(USERFILENAME, 0);
		boolean issjqd = share.getBoolean("shijuanqingdian_" + getUserName(context), false);
		return issjqd;
	}

	/**
	 * 校验手机号
	 * 
	 * @param phoneNumber
	 * @return
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		// Allows an optional bracketed 3-digit prefix followed by an optional '-' or space, then
		// either 3+5 or 4+4 digits, so 11 digits in all. "(138) 1234-5678" matches the second
		// pattern and "138-123-45678" matches the first.
		boolean isValid = false;
		String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
		String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
		CharSequence inputStr = phoneNumber;

		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);

		Pattern pattern2 = Pattern.compile(expression2);
		Matcher matcher2 = pattern2.matcher(inputStr);
		if (matcher.matches() || matcher2.matches()) {
			isValid = true;
		}
		return isValid;
	}

	// 保存TService是否在线
	public static void saveTServiceState(Context context, boolean ison) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putBoolean("isonline", ison);
		edit.commit();
	}

	// 获取TService是否在线
	public static boolean getTServiceState(Context context) {
		SharedPreferences share = context.getSharedPreferences(USERFILENAME, 0);
		boolean issjqd = share.getBoolean("isonline", false);
		return issjqd;
	}

	// 获取是否已经登陆
	public static boolean getIsonLogin(Context context) {
		SharedPreferences share = context.getSharedPreferences(USERFILENAME, 0);
		boolean issjqd = share.getBoolean("isonlogin", false);
		return issjqd;
	}

	// 保存是否已经登陆
	public static void saveIsonLogin(Context context, boolean isonlogin) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putBoolean("isonlogin", isonlogin);
		edit.commit();
	}
	/*
	 * 将字符串转为日期
	 */
	public static Date stringToDate(String datestr, String formate) {
		// 注意format的格式要与日期String的格式相匹配
		SimpleDateFormat sdf = new SimpleDateFormat(formate);
		// Stays null when the text does not fit the pattern, because the ParseException is only
		// printed. The parse uses the default locale and time zone.
		Date date = null;
		try {
			date = sdf.parse(datestr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/*
	 * 将时间戳转为字符串
	 */
	public static String dateorlongTostring(String datestr, String formate) {
		String date = null;
		try {
			// The input is whole seconds; multiplying by 1000 gives the milliseconds that Date
			// expects. A non-numeric input or an invalid pattern makes the method return null.
			Long timestamp = Long.parseLong(datestr) * 1000;
			date = new SimpleDateFormat(formate).format(new Date(timestamp));
			return date;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/*
	 * 将字符串转为时间戳
	 */
	public static long stringTolong(String datestr, String formate) {
		Date d;
		long l = 0;
		try {
			SimpleDateFormat fate = new SimpleDateFormat(formate);
			d = fate.parse(datestr);
			// Returns whole seconds, with milliseconds truncated. Any failure returns 0, which is
			// indistinguishable from the epoch itself.
			l = d.getTime() / 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return l;
	}

	/**
	 * 百度地图纠偏
	 * @param lat  百度地图坐标
	 * @param lng
	 * @return  返回gps经纬度
	 */
	public static HashMap<String, Object> BMapToGPS(double lat, double lng) {
		// Approximates the inverse of GPSToBmap with one correction step. It converts the input
		// forward, measures the shift, and moves the same distance the other way: result = 2·input
		// − forward(input). If forward(30.000) gives 30.006, the result is 29.994. Values come
		// back as Double under "lat" and "lng".
		HashMap<String, Object> data = new HashMap<String, Object>();
		GeoPoint p = MyToos.GPSToBmap(lat, lng);
		double lat1 = p.getLatitudeE6() / 1e6;
		double lng1 = p.getLongitudeE6() / 1e6;
		double lat2 = 2 * lat - lat1;
		double lng2 = 2 * lng - lng1;
		data.put("lat", lat2);
		data.put("lng", lng2);
		return data;
	}

	/**
	 * 地图工具类，用于GPS经纬度坐标转百度经纬度坐标，方便在百度地图中显示
	 * 
	 */
	public static GeoPoint GPSToBmap(double gpsLat, double gpsLon) {
		GeoPoint bLatLon = null;
		// Scales degrees to integer micro-degrees and truncates toward zero, so 116.4039 becomes
		// 116403900. The conversion applied is fromGcjToBaidu, so the input is treated as GCJ-02
		// whatever the parameter names say.
		GeoPoint gLatLon = new GeoPoint((int) (gpsLat * 1E6), (int) (gpsLon * 1E6));
		bLatLon = CoordinateConvert.fromGcjToBaidu(gLatLon);
		return bLatLon;
	}

	// 将gps定位转为百度定位
	public static HashMap<String, Object> GPSToBmap2(double gpsLat, double gpsLon) {
		// Same conversion as GPSToBmap, but the result is returned as Double degrees under "lat"
		// and "lng" instead of a GeoPoint.
		GeoPoint bLatLon = null;
		GeoPoint gLatLon = new GeoPoint((int) (gpsLat * 1E6), (int) (gpsLon * 1E6));
		bLatLon = CoordinateConvert.fromGcjToBaidu(gLatLon);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("lat", bLatLon.getLatitudeE6() / 1e6);
		data.put("lng", bLatLon.getLongitudeE6() / 1e6);
		return data;
	}
	// 返回根目录文件夹
	public static String getSDPath() {
		File sdDir = null;
		// Returns null whenever external storage is not in the mounted state, so callers must
		// check before building paths from it.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir == null ? null : sdDir.toString();
	}
	
	/**
	 * 在文件名上添加时间 防止本地图片重复名
	 * 
	 * @param fname
	 * @return 文件名_yyMMddHHmmss.后缀
	 */
	public static String getDatedFName(String fname) {
		// Inserts "_" and a yyMMddHHmmss stamp before the last dot: "photo.jpg" becomes
		// "photo_<stamp>.jpg", "a.b.png" becomes "a.b_<stamp>.png", and a name with no dot gets
		// the stamp at the end. Two calls in the same second give the same name.
		StringBuffer result = new StringBuffer();
		SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
		String dateSfx = "_" + df.format(new Date());
		int idx = fname.lastIndexOf('.');
		if (idx != -1) {
			result.append(fname.substring(0, idx));
			result.append(dateSfx);
			result.append(fname.substring(idx));
		} else {
			result.append(fname);
			result.append(dateSfx);
		}
		return result.toString();
	}
	/**
	 * 校验邮箱地址
	 * @param email
	 * @return
	 */
	public boolean isEmail(String email) {
		boolean result=false;
		if(email==null||"".equals(email)){
			return result;
		}else{
			Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
			Matcher m = p.matcher(email);
			result = m.matches();
			return result;
		}
	}
	/**
	 * 保存本地定位地图
	 * @param context
	 * @param lat
	 * @param lng
	 * @param time
	 */
	public static void setLocalLocation(Context context, double lat, double lng, String time) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		// Doubles are stored as their String form. The time must use the "yyyy-MM-dd HH:mm:ss"
		// pattern so that getLocalLocation can parse it.
		edit.putString("user.locallocation.lat", lat + "");
		edit.putString("user.locallocation.lng", lng + "");
		edit.putString("user.locallocation.time", time);
		edit.commit();
	}

	/**
	 * 获取本地定位地图
	 * @param context
	 * @return
	 */
	public static HashMap<String, Object> getLocalLocation(Context context) {
		// Returns the cached position only while it is fresh. It returns null if no time is
		// stored, if the time cannot be parsed, or if the fix is more than 300 seconds old.
		// Otherwise lat and lng come back as Strings, not Doubles as in GPSToBmap2.
		HashMap<String, Object> result = new HashMap<String, Object>();
		SharedPreferences sh = context.getSharedPreferences(USERFILENAME, 0);
		String locationtime = sh.getString("user.locallocation.time", "");
		if (locationtime.length() == 0) {
			result = null;
		} else {
			SimpleDateFormat sda = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date lasttime = sda.parse(locationtime);
				Date now = new Date();
				long cost = (now.getTime() - lasttime.getTime()) / 1000;// 相差秒数
				// A fix saved 299 seconds ago is returned and one saved 301 seconds ago is not. A
				// saved time in the future gives a negative age and is always accepted.
				if (cost > 60 * 5)// 如果距离上次定位时间大于5分钟
				{
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			result.put("lat", sh.getString("user.locallocation.lat", "0"));
			result.put("lng", sh.getString("user.locallocation.lng", "0"));
		}
		return result;
	}

	/**
	 * 获取通讯录分页
	 * @param context
	 * @return
	 */
	public static int getFriendsPage(Context context) {
		int page = 1;
		SharedPreferences sh = context.getSharedPreferences(USERFILENAME, 0);
		// Defaults to page 1 when no page has been saved; the earlier assignment of 1 is always
		// overwritten.
		page = sh.getInt("user.friendspage", 1);
		return page;
	}

	public static void setFriendsPage(Context context, int page) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putInt("user.friendspage", page);
		edit.commit();
	}
	
	/**
	 * 保存通讯录列表信息
	 * @param context
	 * @param group
	 */

	public static void saveFriendGroupList(Context context, String group) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("user.friendgroup", group);
		edit.commit();
	}

	/**
	 * 获取通讯录列表信息
	 * @param context
	 * @return
	 */
	public static String getFriendGroupList(Context context) {
		SharedPreferences sh = context.getSharedPreferences(USERFILENAME, 0);
		return sh.getString("user.friendgroup", "");
	}

	public static void SaveGroupFriends(Context context, String friendsstr, String groupid) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		// Keyed by group id plus "_friendsstr", separately from the per-user key that
		// SaveLocalFriends uses.
		edit.putString(groupid + "_friendsstr", friendsstr);
		edit.commit();
	}

	public static String getGroupFriends(Context context, String groupid) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String localfs = sharedata1.getString(groupid + "_friendsstr", "");
		return localfs;
	}
	
	/**
	 * 设置应用版本，和应用版本保持同步
	 */
	public static void setNetVersion(Context context, String versioni) {
		SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
		SharedPreferences.Editor edit = sharedata.edit();
		edit.putString("version", versioni);
		edit.commit();
	}

	public static String getNetVersion(Context context) {
		SharedPreferences sh = context.getSharedPreferences(USERFILENAME, 0);
		return   sh.getString( "version", "");
	}
	
	
	public static void addOffLineApp(Context context, String appname,String username) {
		String offlineapps = getOfflineApp(context,username);
		if (offlineapps.length() != 0) {
			String[] apps = offlineapps.split("@@");
			boolean hasapp = false;
			for (int i = 0; i < apps.length; i++) {
				if (apps[i].equalsIgnoreCase(appname)) {
					hasapp = true;
					break;
				}
			}
			if (!hasapp) {
				SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
				SharedPreferences.Editor edit = sharedata.edit();
				edit.putString("offlineapp_"+username, offlineapps + "@@" + appname);
				edit.commit();
			}
		} else {
			SharedPreferences sharedata = context.getSharedPreferences(USERFILENAME, 0);
			SharedPreferences.Editor edit = sharedata.edit();
			edit.putString("offlineapp_"+username, appname);
			edit.commit();
		}
	}

	// 获取离线应用列表
	public static String getOfflineApp(Context context,String username) {
		SharedPreferences sharedata1 = context.getSharedPreferences(USERFILENAME, 0);
		String localfs = sharedata1.getString("offlineapp_"+username, "");
		return localfs;
	}

	/**
	 * Builds an HTTP/1.1 client with UTF-8 content charset and schemes for port 80 and 443. It
	 * uses a thread-safe connection manager, so one instance can serve several threads. If any
	 * setup step throws, it falls back to a default client. No timeouts are set here.
	 */
	public static DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient HttpClient;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			HttpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			HttpClient = new DefaultHttpClient();
		}
		return HttpClient;
	}
/**
 * 时间转换
 * @param timemills 秒数
 * @return
 */
public static String convertTime(String timemills) {
	String date = "";
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// The input is seconds and is multiplied by 1000. Long.valueOf throws
		// NumberFormatException on non-numeric text, and nothing here catches it.
		date = sdf.format(new Date(Long.valueOf(timemills) * 1000));

	return date;
}
/**
 * 毫秒转时间
 * @param mill
 * @return
 */
public static String convertTime2(String mill)
{
	// Expects milliseconds, unlike convertTime. The parse sits outside the try, so bad input
	// throws to the caller instead of returning "".
	Date date=new Date(Long.valueOf(mill));//毫秒转时间
	String strs="";
	try {
         SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
          strs = sdf.format(date);
    } catch(Exception e) {   
          e.printStackTrace();   
    };  
    return strs;
	}
public static void setJPushTSId(Context context,String tsid)
{
	SharedPreferences.Editor sh = context.getSharedPreferences(USERFILENAME, 0).edit();
	// The id is stored under "jpush_id"; asyncLoginTS receives it as a parameter instead of
	// reading it back from here.
	sh.putString("jpush_id", tsid);
	sh.commit();
	
}
public static String getJPUshTSId(Context context)
{
	SharedPreferences sh = context.getSharedPreferences(USERFILENAME, 0);
	String jpushid=sh.getString("jpush_id", "");
	return jpushid;
	
}
/**
 * 是否是int型数据
 * @param value
 * @return
 */
public static boolean isInteger(String value) {
	// Relies on Integer.parseInt: null, "", " 5" and "2147483648" (out of int range) give false,
	// while "+5" and "-7" give true.
	boolean ret = false;
	try {
		Integer.parseInt(value);
		ret = true;
	} catch (NumberFormatException e) {
		ret = false;
	}
	return ret;
}
/**
 * 生成UDID
 * @param context
 * @return
 */
public static String getUDID(Context context) {
	// Creates a device id once and caches it under "<app label>_deviceid", so later calls return
	// the stored value even if the inputs change. With a usable ANDROID_ID, the name-based UUID
	// makes the id repeatable for that ANDROID_ID.
	String appname = (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
	SharedPreferences prefs = context.getSharedPreferences(USERFILENAME, 0);
	String uuid = prefs.getString(appname + "_deviceid", null);

	if (uuid == null) {
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// When ANDROID_ID equals this fixed constant, the id comes from the telephony device
			// id instead, or from a random UUID when that is null. A random id stays stable only
			// because of the cache.
			if (!"9774d56d682e549c".equals(androidId)) {
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
			} else {
				// androidId 不可用时改用设备号
				final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId != null) {
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
				} else {
					uuid = UUID.randomUUID().toString();
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Removes the four hyphens at indexes 8, 13, 18 and 23:
		// "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567e89b12d3a456426614174000", 32
		// hex characters.
		uuid = uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18) + uuid.substring(19, 23) + uuid.substring(24);
		prefs.edit().putString(appname + "_deviceid", uuid).commit();
	}
	return uuid;
}
/**
 * 获取设备号
 * @param context
 * @return
 */
public static String getDevno(Context context) {
	// The device number is the cached UDID with TuiSongAppId appended, so it changes if the app id
	// changes.
	String token = getUDID(context) + TuiSongAppId;
	return token;
}

/**
 * 进行后台推送登陆
 * @param context
 * @param tsid  极光推送获得的设备ID
 */
public static void asyncLoginTS(final Context context,final String tsid) {
	// Registers the device for push on a background AsyncTask and gives no result back to the
	// caller. The response is only printed and every exception is swallowed. AsyncTask.execute is
	// meant to be called from the UI thread.
	AsyncTask<Void, Void, Void> mytask = new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... args) {
			try {
				String appid = TuiSongAppId;// 应用ID
				String currentDeviceID = getDevno(context);// 设备唯一码
				String exmes = getUserId(context);// 此处传入userid
				// The token is MD5(appid + devno + userid). devno already ends with the app id, so
				// the app id appears twice in the hashed text.
				String token = appid + currentDeviceID + exmes;// 由应用ID、设备唯一码和userid拼成
				token = MyToos.getMD5Str(token);// MD5 加密
				// All values travel in the query string of a POST with an empty body, and none of
				// them is URL-encoded.
				String url = "http://push.vendor.example/SendMsgAsync/RegDev?usercode=" + appid + "&devno=" + currentDeviceID
						+ "&token=" + token + "&ext=" + exmes + "&devtype=0&jpushid="+tsid;
				System.out.println("注册推送url："+url);
				HttpPost httpPost = new HttpPost(url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// Sets only the connect timeout of 10 000 ms; reading the response has no limit
				// set here.
				httpclient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10*1000);// 请求超时
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				String str = EntityUtils.toString(entity);
				System.out.println("后台推送登陆："+str);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			return null;
		}
	};
	mytask.execute();
}
public static String getDesKey()
{
	return "YOUR_DES_KEY";
	
}
/**
 * 资源授权密码
 * @return
 */
public static String getDesPassword()
{
	return "YOUR_DES_PASSWORD";
}
/**
 * 企业名称
 * @param context
 * @return
 */
public static String getUserCommpany(Context context)
{
	SharedPreferences sh = context.getSharedPreferences(USERFILENAME, 0);
	String company = sh.getString("companyname", "");
	return company;
}
public static void initZKSInfo(Context context)
{
	SharedPreferences.Editor sh = context.getSharedPreferences(USERFILENAME, 0).edit();
	// Resets the admission-info list to "" so that the next addZKSInfo starts a fresh list.
	sh.putString("currentzkzinfo", "");
	sh.commit();
}
/**
 * 获取准考数据
 * @param context
 * @return
 */
public static String getZKSInfo(Context context)
{

	SharedPreferences sh = context.getSharedPreferences(USERFILENAME, 0);
	String ksinfo = sh.getString("currentzkzinfo", "");
	return ksinfo;
}
/**
 * Records have the form "name@idcard@allow" and are joined by "@@". An empty store gets a single
 * record; otherwise hasZKS rebuilds the whole string and it is written back.
 */
public static void addZKSInfo(Context context, String ksname, String ksidcard, int allow)
{
	SharedPreferences.Editor sh = context.getSharedPreferences(USERFILENAME, 0).edit();
	String local = getZKSInfo(context);
	if (local.length() == 0)
	{
		String in = ksname + "@" + ksidcard + "@" + allow;
		sh.putString("currentzkzinfo", in);
		sh.commit();
	}
	else
	{
		String dd = hasZKS(context, ksname, ksidcard, allow);
		sh.putString("currentzkzinfo", dd);
		sh.commit();
	}

}
/**
 * Despite its name, returns the rebuilt list, not a boolean. Records whose name and id card both
 * match (ignoring case) are replaced by the new record in their original position, and other
 * records are kept. If nothing matched, the new record is appended after "@@".
 */
public static String hasZKS(Context context, String ksname, String ksidcard, int allow)
{
	String local = getZKSInfo(context);
	String result = "";
	String[] li = local.split("@@");
	boolean hasdata = false;
	for (int i = 0; i < li.length; i++)
	{
		String data = li[i];
		String[] info = data.split("@");
		// Every stored record must have at least two '@'-separated fields, or info[1] throws
		// ArrayIndexOutOfBoundsException.
		if (info[0].equalsIgnoreCase(ksname) && info[1].equalsIgnoreCase(ksidcard))
		{
			hasdata = true;
			String newdata = ksname + "@" + ksidcard + "@" + allow;
			if (result.length() == 0)
			{
				result = newdata;
			}
			else
			{
				// For stored "A@1@1@@B@2@0" and a call with (B, 2, 1), the second record is
				// rewritten, giving "A@1@1@@B@2@1".
				result = result + "@@" + newdata;
			}
		}
		else
		{
			if (result.length() == 0)
			{
				result = data;
			}
			else
			{
				result = result + "@@" + data;
			}
		}
	}
	if (!hasdata)
	{
		String newdata = ksname + "@" + ksidcard + "@" + allow;
		// For stored "A@1@1" and a call with (C, 3, 0), nothing matched, so the result is
		// "A@1@1@@C@3@0".
		result = result + "@@" + newdata;
	}

	return result;

}
public static void initZKSData(Context context)
{
	SharedPreferences.Editor sh = context.getSharedPreferences(USERFILENAME, 0).edit();
	// Resets the admission-data list, which is kept under "zkzdata" separately from
	// "currentzkzinfo".
	sh.putString("zkzdata", "");
	sh.commit();
}
/**
 * 获取准考数据
 * @param context
 * @return
 */
public static String getZKSData(Context context)
{

	SharedPreferences sh = context.getSharedPreferences(USERFILENAME, 0);
	String ksinfo = sh.getString("zkzdata", "");
	return ksinfo;
}
/**
 * Returns the whole first record whose second field equals idcard (ignoring case), e.g.
 * "A@1@extra"; the name is not compared. It returns "" when the store is empty or nothing matches.
 */
public static String getZKSDataforIdcard(Context context, String idcard)
{
	String local = getZKSData(context);
	if (local.length() == 0)
	{
		return "";
	}
	else
	{

		String[] li = local.split("@@");
		for (int i = 0; i < li.length; i++)
		{
			String data = li[i];
			String[] info = data.split("@");
			if (info[1].equalsIgnoreCase(idcard))
			{
				return data;
			}
		}
		return "";
	}
}
/**
 * Same storage scheme as addZKSInfo, but the third field is free text. An '@' inside it is
 * harmless because only fields 0 and 1 are read back, but an "@@" inside it would split the record
 * in two.
 */
public static void addZKSData(Context context, String ksname, String ksidcard, String ptherdata)
{
	SharedPreferences.Editor sh = context.getSharedPreferences(USERFILENAME, 0).edit();
	String local = getZKSData(context);
	if (local.length() == 0)
	{
		String in = ksname + "@" + ksidcard + "@" +ptherdata;
		sh.putString("zkzdata", in);
		sh.commit();
	}
	else
	{
		String dd = hasZKSData(context, ksname, ksidcard, ptherdata);
		sh.putString("zkzdata", dd);
		sh.commit();
	}

}
/**
 * Same merge as hasZKS, but the third field is the caller's text: a matching name and id card
 * replace the record in place, and anything else is appended.
 */
public static String hasZKSData(Context context, String ksname, String ksidcard, String ptherdata)
{
	String local = getZKSData(context);
	String result = "";
	String[] li = local.split("@@");
	boolean hasdata = false;
	for (int i = 0; i < li.length; i++)
	{
		String data = li[i];
		String[] info = data.split("@");
		if (info[0].equalsIgnoreCase(ksname) && info[1].equalsIgnoreCase(ksidcard))
		{
			hasdata = true;
			String newdata = ksname + "@" + ksidcard + "@" + ptherdata;
			if (result.length() == 0)
			{
				result = newdata;
			}
			else
			{
				result = result + "@@" + newdata;
			}
		}
		else
		{
			if (result.length() == 0)
			{
				result = data;
			}
			else
			{
				result = result + "@@" + data;
			}
		}
	}
	if (!hasdata)
	{
		String newdata = ksname + "@" + ksidcard + "@" + ptherdata;
		result = result + "@@" + newdata;
	}

	return result;

}

	public static String tranChinese(String text)
	{
		try
		{
			// Byte count differs from char count whenever the default charset needs more than one
			// byte for some character; then the whole string is URL-encoded as UTF-8, so spaces
			// become '+'. Pure ASCII text is returned unchanged, spaces and '&' included.
			if (text.getBytes().length != text.length())
			{
				text = URLEncoder.encode(text, "utf-8");

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return text;

	}
	public int getResource(Context context, String imageName)
	{
			
		// Looks up a drawable by file name without extension in this package; getIdentifier
		// returns 0 when no such drawable exists.
		int resId = context.getResources().getIdentifier(imageName, "drawable",context.getPackageName());
		return resId;
	}
	
	/**
	 * Loads the image from the assets folder, not from res/drawable, so imageName is an asset
	 * path. It returns null if the asset cannot be opened or cannot be decoded, and the stream is
	 * always closed in finally.
	 */
	public static Bitmap getBitMapResource(Context context,String imageName)
	{
		Bitmap bitmap = null;
		InputStream open=null;
		AssetManager manager=context.getAssets();
		try
		{
			
		open = manager.open(imageName);
			bitmap = BitmapFactory.decodeStream(open);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (open != null)
			{
				try
				{
					open.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

}
