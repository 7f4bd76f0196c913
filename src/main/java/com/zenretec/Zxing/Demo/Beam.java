/*
 * Handles NFC scanning of MIFARE Classic tags on exam-paper bags, driven by the integer "scantype"
 * extra. Foreground dispatch sends each tag to onNewIntent, then processIntent, then dataAction.
 * dataAction reads and deciphers the bag code from sector 4 and, for scantype 1 to 4, writes the
 * current timestamp into sector scantype+4. It then reports the code, the time and the type either
 * by HTTP upload or by broadcasting them for a background uploader. The fields scanresult,
 * errorMessage, uploadcount and pdialog carry results between the tag, upload and receiver paths
 * and the prompt text.
 */
package com.zenretec.Zxing.Demo;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Beam extends Activity {

	/**
	 * Status area: onCreate sets its first text, and each later scan or upload appends a new line.
	 */
	TextView promt;

	NfcAdapter nfcAdapter;

	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;

	/**
	 * -1 when the launching intent has no extra. 0 only reads the bag code; 1 to 4 select the
	 * timestamp sector to write and the label for it.
	 */
	private int scantype = -1;

	/**
	 * Set while processIntent is handling a tag; onNewIntent ignores tags that arrive while it is
	 * true.
	 */
	private boolean isinaction = false;
	/**
	 * Text dataAction leaves for processIntent to append to the prompt: a decoded code, a time
	 * line, or a read or write failure message.
	 */
	private String scanresult = "";
	private int bagtag = 0;
	/**
	 * Filled by uploadmes, from the server's errorMessage or its own text, and shown by
	 * onPostExecute when an upload fails.
	 */
	private String errorMessage = "";
	/**
	 * Counts successful uploads from both the direct AsyncTask path and the broadcasts caught by
	 * myUploadnReceiver.
	 */
	private int uploadcount = 0;

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate, so the result receiver lives exactly
		// as long as the activity.
		unregisterReceiver(mlrece);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfccode);

		// Listens for upload-result broadcasts so that results from the background uploader also
		// appear in the prompt.
		mlrece = new myUploadnReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.zenretec.kaowu.shijuanmanageuploadresult");
        registerReceiver(mlrece , filter);

		promt = (TextView) findViewById(R.id.promt);
		scantype = getIntent().getIntExtra("scantype", -1);
		bagtag = getIntent().getIntExtra("bagtag", 0);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (nfcAdapter == null) {
			promt.setText("设备不支持NFC！");
			finish();
		} else if (!nfcAdapter.isEnabled()) {
			promt.setText("请在系统设置中先启用NFC功能！");
			Toast.makeText(this, "请在系统设置中先启用NFC功能！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Zero or a missing extra (-1) means the screen was opened without a scan mode, so
			// only a hint is shown. Tags are still dispatched, and scantype 0 reads the code
			// without writing.
			if (scantype <= 0) {
				promt.setText("考务通NFC试卷扫描需要开启考务通并在考务管理-试卷交接处点击试卷清点进行扫描！");
			} else {
				promt.setText("NFC扫描过程中请不要关闭考务通！");
			}
			// FLAG_ACTIVITY_SINGLE_TOP makes a discovered tag come back to this same instance
			// through onNewIntent instead of starting a new activity.
			mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			try {
				ndef.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
			}
			mFilters = new IntentFilter[] { ndef, };
			// Only tags exposing MifareClassic match, because the dispatch filter is
			// ACTION_TECH_DISCOVERED.
			mTechLists = new String[][] { new String[] { MifareClassic.class.getName() } };
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Foreground dispatch is turned on only while resumed and turned off in onPause, so tags
		// reach this screen only while it is in front.
		nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (!isinaction) {
			processIntent(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		nfcAdapter.disableForegroundDispatch(this);
	}

	/**
	 * Turns each byte into two lowercase hex digits with Character.forDigit; for example byte 0x3A
	 * becomes "3a", so a 16-byte block gives 32 characters. Returns null for a null or empty
	 * array.
	 */
	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		char[] buffer = new char[2];
		for (int i = 0; i < src.length; i++) {
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			stringBuilder.append(buffer);
		}
		return stringBuilder.toString();
	}

	private static String HEXSTRING = "0123456789ABCDEF";
	private static String hexString = "0123456789ABCDEF";

	public static String HexstrToString(String bytes) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length() / 2);
		// 将每2位16进制整数组装成一个字节
		for (int i = 0; i < bytes.length(); i += 2)
			baos.write((hexString.indexOf(bytes.charAt(i)) << 4 | hexString.indexOf(bytes.charAt(i + 1))));
		return new String(baos.toByteArray());
	}

	private String bytesToBString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		char[] buffer = new char[2];
		for (int i = 0; i < src.length; i++) {
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			stringBuilder.append(buffer);
		}
		return stringBuilder.toString();
	}

	/**
	 * Connects to the tag, lets dataAction do the reads and writes, and appends scanresult to the
	 * prompt. Any exception only clears isinaction, so the next tag can be handled.
	 */
	private void processIntent(Intent intent) {
		isinaction = true;
		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		for (String tech : tagFromIntent.getTechList()) {
			System.out.println(tech);
		}

		MifareClassic mfc = MifareClassic.get(tagFromIntent);
		try {
			String metaInfo = "";
			mfc.connect();
			int type = mfc.getType();
			mfc.getSectorCount();
			// The switch has only a default branch, so every card type goes through dataAction
			// with the current scantype.
			switch (type) {
			default:
				dataAction(mfc, scantype);
				mfc.close();
				metaInfo += scanresult;
				promt.setText(promt.getText().toString() + "\n" + metaInfo);
				System.out.println("读取完毕:" + metaInfo);
			}
			isinaction = false;
		} catch (Exception e) {
			e.printStackTrace();
			isinaction = false;
		}
	}

	public static String decode(String bytes) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length() / 2);
		for (int i = 0; i < bytes.length(); i += 2)
			baos.write((hexString.indexOf(bytes.charAt(i)) << 4 | hexString.indexOf(bytes.charAt(i + 1))));
		return new String(baos.toByteArray());
	}

	/**
	 * Authenticates with key A (KEY_DEFAULT) on sector type+4, so type 0 uses sector 4 and type 4
	 * uses sector 8. Type 0 returns the first two blocks of sector 4 as 64 hex characters. Types 1
	 * to 4 return the first block of their sector decoded as UTF-8. A failed authentication or an
	 * IOException returns a string starting with "Error:", which callers do not check for
	 * directly.
	 */
	public String readData(MifareClassic mfc, int type) {
		try {
			/**
			 * 1.现在授权。 2.获得指定扇区有多少个块 3.通过块获取数据
			 */

			boolean auth = false;
			switch (type) {
			case 0:
				auth = mfc.authenticateSectorWithKeyA(4, MifareClassic.KEY_DEFAULT);
				break;
			case 1:
				auth = mfc.authenticateSectorWithKeyA(5, MifareClassic.KEY_DEFAULT);
				break;
			case 2:
				auth = mfc.authenticateSectorWithKeyA(6, MifareClassic.KEY_DEFAULT);
				break;
			case 3:
				auth = mfc.authenticateSectorWithKeyA(7, MifareClassic.KEY_DEFAULT);
				break;
			case 4:
				auth = mfc.authenticateSectorWithKeyA(8, MifareClassic.KEY_DEFAULT);
				break;
			}

			if (auth) {
				if (type == 0) {
					mfc.getBlockCountInSector(4);
					int bIndex = mfc.sectorToBlock(4);
					byte[] data = mfc.readBlock(bIndex);
					String info1 = bytesToHexString(data);
					System.out.println(info1);
					byte[] data2 = mfc.readBlock(bIndex + 1);
					String info2 = bytesToHexString(data2);
					System.out.println(info2);
					// Two 16-byte blocks give 32 + 32 = 64 hex characters, which is the exact
					// length getDecodeString deciphers.
					return info1 + info2;
				} else {
					mfc.getBlockCountInSector(type + 4);
					int bIndex = mfc.sectorToBlock(type + 4);
					byte[] data = mfc.readBlock(bIndex);
					// The block holds the 16 bytes writeData stored, so a stamped block reads back
					// as the 16-digit string built by getCurDate.
					String info1 = new String(data, "UTF-8");
					return info1;
				}

			} else {
				return "Error:Sector 4:" + "验证失败";
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "Error:+读取异常";
		}
	}

	/**
	 * Writes mes into the first block of sector type+4 and returns a label plus the formatted
	 * time. Only types 1 to 4 authenticate; any other type, a failed authentication or an
	 * IOException returns null, which dataAction reports as a write failure.
	 */
	public String writeData(MifareClassic mfc, String mes, int type) {
		boolean auth = false;
		String returnstr = "";
		try {
			switch (type) {
			case 1:
				auth = mfc.authenticateSectorWithKeyA(5, MifareClassic.KEY_DEFAULT);
				returnstr = "开袋时间：";
				break;
			case 2:
				auth = mfc.authenticateSectorWithKeyA(6, MifareClassic.KEY_DEFAULT);
				returnstr = "清点时间：";
				break;
			case 3:
				auth = mfc.authenticateSectorWithKeyA(7, MifareClassic.KEY_DEFAULT);
				returnstr = "封袋时间：";
				break;
			case 4:
				auth = mfc.authenticateSectorWithKeyA(8, MifareClassic.KEY_DEFAULT);
				returnstr = "阅卷场开袋时间：";
				break;
			}

			if (auth) {
				int bIndex = mfc.sectorToBlock(type + 4);
				byte[] value = mes.getBytes("UTF-8");
				System.out.println("存入数据长度：" + value.length);
				System.out.println("扇区块长度：" + 16);
				// A MIFARE Classic block is 16 bytes, so the UTF-8 bytes are copied and
				// zero-padded. A 16-digit timestamp fills the block exactly, and any bytes past 16
				// are dropped.
				byte[] toWrite = new byte[16];
				for (int m = 0; m < 16; m++) {
					if (m < value.length) {
						toWrite[m] = value[m];
					} else {
						toWrite[m] = 0;
					}
				}
				System.out.println("块存入数据长度：" + toWrite.length + "存入块区：" + bIndex);
				mfc.writeBlock(bIndex, toWrite);
				returnstr += tranTime(mes);
				return returnstr;
			} else {
				System.out.println("验证失败");
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("写入数据失败");
		}
		return null;
	}

	/**
	 * Stores its outcome in scanresult instead of returning it. Every writing case first reads and
	 * deciphers sector 4, so a tag whose code cannot be decoded is never stamped.
	 */
	public void dataAction(MifareClassic mfc, int type) {
		switch (type) {
		case 0:
			String result = readData(mfc, type);
			String jiemi = getDecodeString(result);
			System.out.println("解密后数据：" + jiemi);

			// getDecodeString returns null when the read produced non-digit characters. This
			// covers "Error:" strings from readData and hex blocks that contain a through f.
			scanresult = jiemi == null ? "读取失败" : jiemi;
			break;
		case 1:

			String info = readData(mfc, 0);
			String jiemi1 = getDecodeString(info);
			System.out.println("解密后数据：" + jiemi1);
			scanresult = jiemi1;
			if (jiemi1 == null) {
				scanresult = "读取失败";
				break;
			}

			// getCurDate turns the 13-digit millisecond value into 16 digits. For example
			// "1234567890123" becomes "1234567890123000", which tranTime and tranTime2 later cut
			// back to its first 13 digits.
			String nowtime = System.currentTimeMillis() + "";
			String inputtime = getCurDate(nowtime);
			String writestr = writeData(mfc, inputtime, type);
			if (writestr == null) {
				scanresult = "写入失败";
				break;
			}
			// The upload happens only after the tag write succeeded. It sends the deciphered code,
			// the time in yyyy-MM-dd-HH:mm:ss form and the type as a string.
			sendUploadMes(jiemi1, tranTime2(inputtime), type + "");
			scanresult = writestr;
			break;
		case 2:

			String info2 = readData(mfc, 0);
			String jiemi2 = getDecodeString(info2);
			System.out.println("解密后数据：" + jiemi2);
			scanresult = jiemi2;
			if (jiemi2 == null) {
				scanresult = "读取失败";
				break;
			}

			String nowtime2 = System.currentTimeMillis() + "";
			String inputtime2 = getCurDate(nowtime2);
			String writestr2 = writeData(mfc, inputtime2, type);
			if (writestr2 == null) {
				scanresult = "写入失败";
				break;
			}
			sendUploadMes(jiemi2, tranTime2(inputtime2), type + "");
			scanresult = writestr2;
			break;
		case 3:

			String info3 = readData(mfc, 0);
			String jiemi3 = getDecodeString(info3);
			System.out.println("解密后数据：" + jiemi3);
			scanresult = jiemi3;
			if (jiemi3 == null) {
				scanresult = "读取失败";
				break;
			}

			String nowtime3 = System.currentTimeMillis() + "";
			String inputtime3 = getCurDate(nowtime3);

			String writestr3 = writeData(mfc, inputtime3, type);
			if (writestr3 == null) {
				scanresult = "写入失败";
				break;
			}
			sendUploadMes(jiemi3, tranTime2(inputtime3), type + "");
			scanresult = writestr3;
			break;
		case 4:

			String info4 = readData(mfc, 0);
			String jiemi4 = getDecodeString(info4);
			System.out.println("解密后数据：" + jiemi4);
			scanresult = jiemi4;
			if (jiemi4 == null) {
				scanresult = "读取失败";
				break;
			}

			String nowtime4 = System.currentTimeMillis() + "";
			String inputtime4 = getCurDate(nowtime4);
			if (writeData(mfc, inputtime4, type) == null) {
				scanresult = "写入失败";
				break;
			}
			// After stamping its own sector, type 4 reads back all four timestamp sectors to show
			// a full history. A sector that was never written or that fails to read turns into an
			// empty string through tranTime.
			String opentime4 = readData(mfc, 1);
			String countime4 = readData(mfc, 2);
			String closetime4 = readData(mfc, 3);
			String finalopentime = readData(mfc, 4);
			
			String getresult = "开袋时间：" + tranTime(opentime4) + "清点时间：" + tranTime(countime4) + "封袋时间："
					+ tranTime(closetime4) + "阅卷场开袋时间：" + tranTime(finalopentime);
			System.out.println(getresult);
			sendUploadMes(jiemi4, tranTime2(inputtime4), type + "");
			scanresult = getresult;
			break;
		}
	}

	// 在毫秒时间戳末尾补 000
	public String getCurDate(String nowtime) {
		// Appends three zeros so that a 13-digit millisecond count becomes the 16 characters of
		// one tag block.
		String result = nowtime + "000";
		return result;
	}

	// 解密代码
	public boolean Data_Decipher(char[] isbuf, char[] osbuf, int len) {
		char NoToYes[] = { '1', '5', '6', '2', '8', '9', '3', '0', '7', '4' };
		boolean en = true;
		int i, t, k;
		// For an odd len, k moves the second half one place further so the middle character is
		// skipped on the odd path.
		k = len % 2;
		t = len / 2;
		for (i = 0; i < len; i++) {
			char num = (char) (isbuf[i] - 0x30);
			if (num > 0x09 || num < 0x00) {
				en = false;
				break;
			}
			if (i % 2 != 0) {
				osbuf[i] = NoToYes[isbuf[t + k + i / 2] - 0x30];
			} else {
				osbuf[i] = NoToYes[isbuf[i / 2] - 0x30];
			}
		}
		return en;
	}

	/**
	 * Always deciphers exactly 64 characters, which matches the two-block hex string that readData
	 * returns for type 0. It returns null instead of a partly filled buffer when Data_Decipher
	 * rejects a character.
	 */
	public String getDecodeString(String mes) {
		char[] source = mes.toCharArray();
		char[] decode = new char[64];
		if (!Data_Decipher(source, decode, 64)) {
			return null;
		}
		String result = new String(decode);
		return result;
	}

	/**
	 * 时间戳转换成Date字符串
	 */
	public String tranTime(String time) {
		// Accepts the 16-character stored form and formats its first 13 digits as milliseconds.
		// For example the "Error:+读取异常" string is shorter than 16 and gives "". An authentication
		// error string is long enough but fails Long.parseLong, and the catch also turns that into
		// "".
		if (time == null || time.length() == 0) {
			return "";
		}
		if (time.length() < 16) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return sdf.format(new Date(Long.parseLong(time.substring(0, 13))));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * Same input rule as tranTime, but with a dash between date and time for the upload string. It
	 * has no NumberFormatException catch, and dataAction calls it only with values from
	 * getCurDate.
	 */
	public String tranTime2(String time) {
		if (time == null || time.length() == 0) {
			return "";
		}
		if (time.length() < 16) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		return sdf.format(new Date(Long.parseLong(time.substring(0, 13))));
	}

	public boolean checkKSDate(String mes) {
		if (mes.length() < 23) {
			return false;
		}
		String stardate = mes.substring(12, 15);
		String startime = mes.substring(16, 19);
		String endtime = mes.substring(20, 23);
		Date currentTime = new Date();
		stardate = currentTime.getYear() + stardate + " 00:00:00";
		startime = currentTime.getYear() + stardate + " " + startime + "00";
		endtime = currentTime.getYear() + stardate + " " + endtime + "00";
		stardate = currentTime.getYear() + stardate + " " + "000000";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HHmmss");
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HHmm00");
		Date ksstardate;
		try {
			ksstardate = formatter.parse(stardate);
			Date kstartime = formatter.parse(startime);
			Date ksendtime = formatter.parse(endtime);
			if (currentTime.before(ksstardate)) {
				Toast.makeText(this, "还未到开考日期不能进行此操作！", Toast.LENGTH_SHORT).show();
				return false;
			} else {
				if (currentTime.before(ksendtime)) {
					if (scantype > 1) {
						Toast.makeText(this, "考试尚未结束不能进行此操作！", Toast.LENGTH_SHORT).show();
						return false;
					}
				} else {
					if (scantype == 1) {
						Toast.makeText(this, "考试已经结束不能进行此操作！", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * With a network, the upload runs at once through asyncUploadCode. Without one, the same three
	 * values go out under the same keys in a broadcast, so a background uploader can send them
	 * later.
	 */
	public void sendUploadMes(String sourcecode, String sendtime, String tagtype) {
		if (MyActivity.checkNetworkInfo(this)) {
			HashMap<String, Object> mes = new HashMap<String, Object>();
			mes.put("uploadsourcecode", sourcecode);
			mes.put("uploadsendtime", sendtime);
			mes.put("uploadtagtype", tagtype);
			asyncUploadCode(mes);
		} else {
			Intent intent0 = new Intent();
			Bundle cbundle = new Bundle();
			cbundle.putString("uploadtagtype", tagtype);
			cbundle.putString("uploadsendtime", sendtime);
			cbundle.putString("uploadsourcecode", sourcecode);
			intent0.putExtras(cbundle);
			intent0.setAction("com.zenretec.kaowu.shijuanmanageupload");
			sendBroadcast(intent0);
		}
	}

	// 读取返回值替换时间戳值并在返回
	public String getchangeTag(String sourcetag, String time, int type) {
		String prestr = "";
		String laststr = "";
		switch (type) {
		case 1:
			prestr = sourcetag.substring(0, 45);
			laststr = sourcetag.substring(49);
			break;
		case 2:
			prestr = sourcetag.substring(0, 49);
			laststr = sourcetag.substring(53);
			break;
		case 3:
			prestr = sourcetag.substring(0, 53);
			laststr = sourcetag.substring(57);
			break;
		case 4:
			prestr = sourcetag.substring(0, 57);
			laststr = sourcetag.substring(61);
			break;
		}
		String result = prestr + time.substring(0, 4) + laststr;
		System.out.println("写入时间：" + time.substring(0, 4));
		System.out.println("写入转换：" + result);
		return result;
	}

	// 验证来源代码返回
	public boolean checkuploadmes(String mes) {
		try {
			String url = "http://exam.example/sj/PhoneFun_Nfc.aspx?Fun=GetKsInfo&CustomerID="
					+ MyToos.getUserId(getApplicationContext()) + "&pam=" + mes;
			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// 反馈结果
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();

			if (status_code != 200) {
				System.out.println("试卷信息请求返回：" + status_code);
				errorMessage = "试卷信息上传异常" + status_code;
				return false;
			}
			JSONArray jArr = new JSONArray();
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			errorMessage = jb.getString("errorMessage");
			if (error != 0) {
				System.out.println("获取试卷信息失败：" + errorMessage);
				return false;
			}
			jArr = jb.getJSONArray("result");
			if (jArr.toString().equalsIgnoreCase("[]")) {
				errorMessage = "没有相关数据";
				return false;
			}
			if (jArr != null && jArr.length() > 0) {
				JSONObject jObj = jArr.getJSONObject(0);
				String opentime = jObj.getString("OpenTime");
				String accounttime = jObj.getString("AccountTime");
				String SealTime = jObj.getString("SealTime");
				String ReviewTime = jObj.getString("ReviewTime");
				if (scantype == 1) {
					if (opentime.equalsIgnoreCase("0000")) {
						return true;
					} else {
						Toast.makeText(this, "不能拿重复开袋", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
				if (scantype == 2) {
					if (accounttime.equalsIgnoreCase("0000")) {
						return true;
					} else {
						Toast.makeText(this, "不能拿重复清点", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
				if (scantype == 3) {
					if (SealTime.equalsIgnoreCase("0000")) {
						return true;
					} else {
						Toast.makeText(this, "不能拿重复封袋", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
				if (scantype == 4) {
					if (ReviewTime.equalsIgnoreCase("0000")) {
						return true;
					} else {
						Toast.makeText(this, "不能拿重复开袋", Toast.LENGTH_SHORT).show();
					}
				}
			}
			errorMessage = "";
			return true;
		} catch (Exception e) {
			System.out.println("get shijuaninfo error happened  ");
			e.printStackTrace();
			errorMessage = "获取试卷信息异常";
			System.out.println("获取试卷信息失败：" + e.getLocalizedMessage());
			return false;
		}
	}

	// 上传试卷信息
	public boolean uploadmes(HashMap<String, Object> mes) {
		// Sends code, type and time as one comma-separated "pam" value in that order. Success
		// requires HTTP 200 and an errorCode of 0 in the JSON reply. Every failure sets
		// errorMessage and returns false instead of throwing.
		try {
			String url = "http://exam.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitTag&CustomerID="
					+ MyToos.getUserId(getApplicationContext()) + "&pam=" + mes.get("uploadsourcecode").toString()
					+ "," + mes.get("uploadtagtype").toString() + "," + mes.get("uploadsendtime").toString();
			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// 反馈结果
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();

			if (status_code != 200) {
				System.out.println("试卷信息上传请求返回：" + status_code);
				errorMessage = "试卷信息上传异常" + status_code;
				return false;
			}
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			errorMessage = jb.getString("errorMessage");
			if (error != 0) {
				System.out.println("试卷信息上传失败：" + errorMessage);
				return false;
			}
			errorMessage = "";
			return true;
		} catch (Exception e) {
			System.out.println("upload shijuanjiaojie error happened  ");
			e.printStackTrace();
			errorMessage = "试卷信息上传异常";
			System.out.println("试卷信息上传失败：" + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Shows a progress dialog, runs uploadmes off the UI thread, and on failure re-broadcasts the
	 * same values for a background upload. The user's scan is therefore still queued when the
	 * direct attempt fails.
	 */
	public void asyncUploadCode(final HashMap<String, Object> mes) {
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				// pdialog is set by the thread started in showProDialog. It is cleared here so
				// that each upload starts with a new dialog.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result) {
					uploadcount++;
					Toast.makeText(Beam.this, "上传成功", Toast.LENGTH_SHORT).show();
					promt.setText(promt.getText().toString() + "\n" + "上传成功,上传数量："+uploadcount);
				} else {
					Toast.makeText(Beam.this, errorMessage + "转为后台上传", Toast.LENGTH_SHORT).show();
					Intent intent0 = new Intent();
					Bundle cbundle = new Bundle();
					cbundle.putString("uploadtagtype", mes.get("uploadtagtype").toString());
					cbundle.putString("uploadsendtime", mes.get("uploadsendtime").toString());
					cbundle.putString("uploadsourcecode", mes.get("uploadsourcecode").toString());
					intent0.putExtras(cbundle);
					intent0.setAction("com.zenretec.kaowu.shijuanmanageupload");
					sendBroadcast(intent0);
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在上传试卷信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {
				return uploadmes(mes);
			}
		};
		mytask.execute();
	}

	private ProgressDialog pdialog;

	/**
	 * Builds and shows the dialog on a new thread that prepares its own Looper and then runs
	 * Looper.loop. The dialog is stored in the shared pdialog field so onPostExecute can close it.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(Beam.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
				Looper.loop();
			}
		});

		t.start();
	}
	
	/**
	 * Receives the upload-result action registered in onCreate. It reads a "uploadmes" text and a
	 * "success" flag, appends the text with the running count, and shows it as a toast.
	 */
	public class myUploadnReceiver extends BroadcastReceiver {
		public myUploadnReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String mes = bundle.getString("uploadmes");
				boolean success = bundle.getBoolean("success");
				// Broadcasts without a message are ignored entirely. The count rises only when
				// success is true, but failure messages are still shown.
				if (mes != null && !mes.equalsIgnoreCase("")) {
					if(success)
					uploadcount++;
					promt.setText(promt.getText().toString() + "\n" + mes+",上传数量："+uploadcount);
					Toast.makeText(Beam.this, mes, Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	private myUploadnReceiver mlrece;
}
