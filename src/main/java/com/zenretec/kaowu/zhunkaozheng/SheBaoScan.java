/*
 * Runs an Android screen that reads MIFARE Classic NFC tags and scanned codes, checks their
 * contents, and keeps a running text log in which each new message is put above the older ones. A
 * tag reaches it through foreground dispatch: onNewIntent calls processIntent, which calls
 * NFCdataAction, which calls readData and then checkKWTdata. Any failure on that path sets
 * isnfcwrong, and checkNFCWrong turns that flag into a failure sound. Upload results come in by
 * broadcast from ShiJuanUploadService, and AsyncTask helpers can also post tag data over HTTP
 * while a progress dialog is shown. onCreate must register the receiver and build the NFC dispatch
 * settings before onResume uses them, and onDestroy unregisters that same receiver.
 */
package com.zenretec.kaowu.zhunkaozheng;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.kaowu.shijuanmanage.ShiJuanUploadService;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.Login;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SheBaoScan extends MyActivity {
    /**
     * Holds the last status message written by onActivityResult; it is static, so every instance
     * shares it.
     */
    public static String $contents;
    // 提示声音
    private MediaPlayer mediaPlayer;
    // 震动时间
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private myUploadnReceiver mlrece;
    /**
     * Written by showProDialog on its own thread and cleared in the AsyncTask onPostExecute
     * callbacks; null means no progress dialog is open.
     */
    private ProgressDialog pdialog;
    private boolean isfirst = true;
    /**
     * Set by uploadmes and uploadmesBox on the background thread and read in onPostExecute; an
     * empty string after a successful upload.
     */
    private String errorMessage = "";
    /**
     * Raised by a successful broadcast for a code in source, or by a successful asyncUploadCode.
     */
    private int uploadcount = 0;
    private int totalcount = 0;
    private TextView totalcounttextview;
    private TextView scanresultview;
    // NFC卡
    NfcAdapter nfcAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    /**
     * Receiver results only count toward uploadcount when their code is in this list.
     */
    private ArrayList<String> source = new ArrayList<String>();

    private static String HEXSTRING = "0123456789ABCDEF";
    /**
     * True while processIntent is handling a tag; onNewIntent drops tags that arrive while it is
     * set.
     */
    private boolean isinaction = false;
    /**
     * Set by any failure during tag reading or checking; checkNFCWrong plays the failure sound and
     * clears it.
     */
    private boolean isnfcwrong = false;

    // 接收上传服务发回的上传结果
    public class myUploadnReceiver extends BroadcastReceiver {
        /**
         * Reads "uploadmes" (text), "success" and a "sourcecode" map from the broadcast extras; a
         * broadcast without extras is ignored.
         */
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            // 判断状态，处理返回的结果
            String result = bundle.getString("uploadmes");
            boolean issuccess = bundle.getBoolean("success");
            @SuppressWarnings("unchecked")
            HashMap<String, Object> uploadmes = (HashMap<String, Object>) intent
                    .getSerializableExtra("sourcecode");
            // Without a code map the message is only logged, and no count or toast is involved.
            if (uploadmes == null) {
                scanresultview.setText(result + "\n"
                        + scanresultview.getText().toString());
            } else {
                // An empty or missing message with a code map is dropped entirely, including the
                // count.
                if (result == null || result.equalsIgnoreCase("")) return;
                // 更新UI上传数字
                String sendsourecode = uploadmes.get("uploadsourcecode")
                        .toString();
                // Counts only successful uploads for codes this screen holds in source, so results
                // for other codes are shown but not counted.
                if (issuccess && source.contains(sendsourecode)) {
                    uploadcount++;
                }
                scanresultview.setText(result + "\n"
                        + scanresultview.getText().toString());
                Toast.makeText(SheBaoScan.this, result, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    // 监听返回键事件，关闭服务
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean resultconsumed = false;
        // Back stops the upload service before closing, so uploads do not keep running after the
        // screen is left; returning true keeps the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(SheBaoScan.this, ShiJuanUploadService.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            stopService(i);
            finish();
            resultconsumed = true;
        } else {
            resultconsumed = super.onKeyDown(keyCode, event);
        }
        return resultconsumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch has to be re-enabled on every resume, because onPause turns it off.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(SheBaoScan.this, mPendingIntent,
                    mFilters, mTechLists);
        }
        // On the first resume the same enable call runs a second time with the same arguments, and
        // then the flag is cleared.
        if (isfirst) {
            isfirst = false;
            if (nfcAdapter != null) {
                nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
                        mTechLists);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate; the receiver has to be removed before the
        // activity is destroyed.
        this.unregisterReceiver(mlrece);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // 当前没有正在处理的标签时读取数据
        if (nfcAdapter != null) {
            // processIntent sets and clears isinaction around its work, so a tag that comes in
            // during that window is skipped, not queued.
            if (!isinaction) {
                processIntent(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Dispatch is only enabled while the activity is in the foreground, matching the
            // enable call in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {

            // -1 is Activity.RESULT_OK; other codes fall through to the cancel branch or are
            // ignored.
            if (resultCode == -1) {
                // handle scan result

                switch (requestCode) {
                    case 1:
                        String code = intent.getStringExtra("SCAN_RESULT");

                        String reg = "[0-9]{16,}"; // 匹配的规则
                        // The null and length check comes first, because substring(20) below needs
                        // at least 20 characters.
                        if (code == null || code.length() < 20) {

                            Toast.makeText(this, "非专用标签请重新扫描！", Toast.LENGTH_SHORT).show();
                            $contents = "非专用标签请重新扫描!";
                            scanresultview.setText($contents + "\n" + scanresultview.getText().toString());
                            return;
                        }
                        // String.matches needs the whole string to match, so the code must be
                        // digits only; a length of at least 20 is already known here.
                        if (code.matches(reg)) {

                            // The part after the first 20 digits must be whole groups of 6: with
                            // 26 digits the tail is 6 long and passes, with 25 it is 5 long and is
                            // rejected.
                            String tempstr = code.substring(20);
                            if (tempstr.length() % 6 != 0) {
                                Toast.makeText(this, "非专用标签请重新扫描！", Toast.LENGTH_SHORT).show();
                                $contents = "非专用标签请重新扫描!";
                                scanresultview.setText($contents + "\n" + scanresultview.getText().toString());
                                return;
                            }

                            // Once a code is accepted, the only step left is checkNFCWrong, which
                            // makes a sound only if isnfcwrong is still set from a tag read.
                            checkNFCWrong();// 检查NFC错误
                        } else {
                            Toast.makeText(this, "非专用标签请重新扫描！", Toast.LENGTH_SHORT).show();
                            $contents = "非专用标签请重新扫描!";
                            scanresultview.setText($contents + "\n" + scanresultview.getText().toString());
                            return;
                        }


                        break;
                    default:
                        break;
                }

            }

            // Handle cancel
            else if (resultCode == RESULT_CANCELED) {
                $contents = "扫描失败,请重新扫描!!";
                scanresultview.setText($contents + "\n" + scanresultview.getText().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            $contents = "处理扫描结果失败请重新扫描!";
            scanresultview.setText($contents + "\n" + scanresultview.getText().toString());
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate() {
        // 去掉标题栏，设置view，注册广播接受者
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shijuanscan);
        mlrece = new myUploadnReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenretec.kaowu.shijuanmanageuploadresult");
        registerReceiver(mlrece, filter);
        // init looks up views in the layout set above, so it has to run after setContentView.
        init();
        // 获取NFC设备
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // On devices without NFC the pending intent, filters and tech lists stay null; onResume,
        // onPause and onNewIntent all check nfcAdapter first, so they are never used.
        if (nfcAdapter != null) {
            // 判断NFC是否可用
            if (!nfcAdapter.isEnabled()) {

                Toast.makeText(this, "请在系统设置中先启用NFC功能！", Toast.LENGTH_SHORT).show();
            }
            // SINGLE_TOP sends a tag intent back to this running instance through onNewIntent, and
            // no new activity is created.
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // Setup an intent filter for all MIME based dispatches
            IntentFilter ndef = new IntentFilter(
                    NfcAdapter.ACTION_TECH_DISCOVERED);
            try {
                // The wildcard MIME type lets the TECH_DISCOVERED filter match tag intents
                // whatever data type they carry.
                ndef.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            mFilters = new IntentFilter[]{ndef,};
            // Limits foreground dispatch to tags that expose the MifareClassic technology.
            mTechLists = new String[][]{new String[]{MifareClassic.class
                    .getName()}};
        }
    }

    public void init() {
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the upload service just as the back key does, then closes the screen.
                Intent i = new Intent(SheBaoScan.this,
                        ShiJuanUploadService.class);
                stopService(i);
                finish();
            }
        });
        // 获取上传上传总数和扫描结果
        totalcounttextview = (TextView) findViewById(R.id.totalcount);
        scanresultview = (TextView) findViewById(R.id.TextView01);
        // 设置操作菜单
        Button shijuanaction = (Button) findViewById(R.id.actionbt);
        shijuanaction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAction();
            }
        });
    }

    public void showAction() {
        ArrayList<DialogItem> list = new ArrayList<DialogItem>();
        // The first item uses the title layout and the last item uses the cancel layout; only the
        // middle and bottom items override onClick.
        list.add(new DialogItem("请选择操作",
                R.layout.custom_dialog_title));

        list.add(new DialogItem("查看日志",
                R.layout.custom_dialog_middle) {
            @Override
            public void onClick() {


            }
        });


        list.add(new DialogItem("清除扫描数据",
                R.layout.custom_dialog_buttom) {

            @Override
            public void onClick() {
                AlertDialog mydialog = new AlertDialog.Builder(SheBaoScan.this)
                        .setTitle("您确认清除扫描数据吗？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Removes all stored QR code rows, then sends a broadcast
                                        // with actiontype 3 on the upload action, which the shown
                                        // code does not handle itself.
                                        DataBase mdb = new DataBase(
                                                SheBaoScan.this);
                                        mdb.open();
                                        mdb.deleteQRCodeAll();
                                        mdb.close();
                                        Toast.makeText(SheBaoScan.this, "清除成功",
                                                Toast.LENGTH_SHORT).show();
                                        Intent intent0 = new Intent();
                                        intent0.putExtra("actiontype", 3);
                                        intent0
                                                .setAction("com.zenretec.kaowu.shijuanmanageupload");
                                        SheBaoScan.this.sendBroadcast(intent0);
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }
                                }).create();
                mydialog.show();
            }
        });
        list.add(new DialogItem("取消",
                R.layout.custom_dialog_cancel));
        Tools.createCustomDialog(SheBaoScan.this, list, R.style.CustomDialogNew);

    }

    private void startService() {
        // Starts ShiJuanUploadService only when Login.isServiceExisted reports none running under
        // the given name, so a second start is avoided.
        if (!Login.isServiceExisted(getApplicationContext(),
                "com.zenretec.kaowu.shijuanmanageupload")) {
            Intent i = new Intent(SheBaoScan.this,
                    ShiJuanUploadService.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        }
    }

    // 译码algorithm1
    public String getDecodeString(String mes) {
        // Turns a 64-digit string into its 64-character decoded form, or null when Data_Decipher
        // rejects it.
        char[] source = mes.toCharArray();
        char[] decode = new char[64];
        // A string shorter than 64 characters makes Data_Decipher index past its end; that
        // exception is caught there and comes back as false, so the result is null.
        boolean re = Data_Decipher(source, decode, 64);
        String result;
        if (!re) {
            result = null;
        } else {
            result = new String(decode);
        }
        return result;
    }

    // 译码algorithm2
    public boolean Data_Decipher(char[] isbuf, char[] osbuf, int len) {
        int i, j, k;
        // Each input digit d is replaced by the entry at index d of this table.
        char NoToYes[] = {'1', '5', '6', '2', '8', '9', '3', '0', '7', '4'};
        try {
            // j and k split the input: the first len/2 characters fill the even output slots, and
            // the rest fill the odd slots.
            j = len % 2;
            k = len / 2;
            for (i = 0; i < len; i++) {
                // A non-digit gives false, either from this range check or from the table index
                // going out of range, which the catch below turns into false.
                if ((isbuf[i] - '0') > 9 || (isbuf[i] - '0') < 0) {
                    return false;
                }
                // With len 64 (j=0, k=32), i=0 reads isbuf[0], i=1 reads isbuf[32], i=2 reads
                // isbuf[1] and i=3 reads isbuf[33]; with odd len 5 (j=1, k=2), odd slots read
                // isbuf[3] and isbuf[4].
                if (i % 2 != 0) {
                    osbuf[i] = NoToYes[isbuf[j + k + i / 2] - '0'];
                } else {
                    osbuf[i] = NoToYes[isbuf[i / 2] - '0'];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // osbuf may already be partly written when false is returned.
            return false;
        }
        return true;
    }

    // 取前13位毫秒时间戳，转为标准格式时间，年月日时分秒
    public String tranTime(String time) {
        String sd = "";
        if (time == null || time.length() == 0) return sd;
        // Inputs of 1 to 15 characters give an empty string; from 16 characters on, the first 13
        // are parsed as epoch milliseconds and formatted in the default time zone.
        if (time.length() < 16) {
            return "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A non-digit among the first 13 characters throws NumberFormatException, which this
            // method does not catch.
            long lcc = Long.parseLong(time.substring(0, 13));
            sd = sdf.format(new Date(lcc));
            return sd;
        }
    }

    // 取前13位毫秒时间戳，转为标准格式时间，年月日时分秒
    public String tranTime2(String time) {
        String sd = "";
        if (time == null || time.length() == 0) return sd;
        if (time.length() < 16) {
            return "";
        } else {
            // Differs from tranTime only in the dash between date and time and in the console
            // print.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            long lcc = Long.parseLong(time.substring(0, 13));
            sd = sdf.format(new Date(lcc));
            System.out.println("扫描时间：" + sd);
            return sd;
        }
    }

    // 在时间后补三个0
    public String getCurDate(String nowtime) {
        // Appending three zeros multiplies a decimal number string by 1000, for example "12345"
        // becomes "12345000".
        String result = nowtime + "000";
        return result;
    }

    public void asyncUploadCode(final HashMap<String, Object> mes) {
        AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // uploadmes runs off the main thread and reports its failure text through the
                // shared errorMessage field.
                return uploadmes(mes);
            }

            protected void onPostExecute(Boolean result) {
                // The dismiss listener set in showProDialog quits that dialog's looper, which ends
                // its thread.
                if (pdialog != null) {
                    pdialog.cancel();
                    pdialog.dismiss();
                    pdialog = null;
                }
                if (result) {
                    Toast.makeText(SheBaoScan.this, "上传成功", Toast.LENGTH_SHORT)
                            .show();
                    // Counts every successful upload, with no check against source, unlike the
                    // broadcast receiver.
                    uploadcount++;
                    scanresultview.setText("上传成功,上传数量：" + uploadcount
                            + "\n" + scanresultview.getText().toString());
                } else {
                    Toast.makeText(SheBaoScan.this, errorMessage,
                            Toast.LENGTH_SHORT).show();
                    scanresultview.setText(errorMessage + "\n"
                            + scanresultview.getText().toString());
                }

            }

            protected void onPreExecute() {
                showProDialog("正在上传试卷信息请稍后...");
            }

        };
        mytask.execute();
    }

    public void asyncUploadCodeBox(final HashMap<String, Object> mes) {
        AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return uploadmesBox(mes);
            }

            // A non-empty return means success; unlike asyncUploadCode, this path does not change
            // uploadcount.
            protected void onPostExecute(String result) {
                if (pdialog != null) {
                    pdialog.cancel();
                    pdialog.dismiss();
                    pdialog = null;
                }
                if (result != null && result.length() > 0) {
                    Toast.makeText(SheBaoScan.this, "上传成功", Toast.LENGTH_SHORT)
                            .show();

                    scanresultview.setText("上传成功\n"
                            + scanresultview.getText().toString());
                } else {
                    Toast.makeText(SheBaoScan.this, errorMessage,
                            Toast.LENGTH_SHORT).show();
                    scanresultview.setText(errorMessage + "\n"
                            + scanresultview.getText().toString());
                }

            }

            protected void onPreExecute() {
                showProDialog("正在上传试卷信息请稍后...");
            }

        };
        mytask.execute();
    }

    // 上传试卷信息
    public boolean uploadmes(HashMap<String, Object> mes) {
        boolean isSuccess = false;
        int status_code;
        String response = null;
        try {
            // The request carries the user id and a comma-joined code, tag type and send time;
            // none of these parts is URL-encoded here.
            String url = "http://exams.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitTag&CustomerID="
                    + MyToos.getUserId(getApplicationContext())// 身份id
                    + "&pam="
                    + mes.get("uploadsourcecode").toString() + ","
                    + mes.get("uploadtagtype").toString() + "," + mes.get("uploadsendtime").toString();
            System.out.println(url);
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            // The body is read before the status is checked, so it is consumed in both branches.
            response = EntityUtils.toString(httpEntity);
            status_code = httpResponse.getStatusLine().getStatusCode();
            System.out.println("试卷信息上传请求返回：" + response);
            if (status_code != 200) {
                // 记录错误并退出线程
                System.out.println("试卷信息上传请求返回：" + status_code);
                errorMessage = "试卷信息上传异常" + status_code;
            } else {
                JSONObject result = new JSONObject(response);
                // With status 200 the body must be JSON with errorCode and errorMessage; a missing
                // key throws and is reported as the generic upload error below.
                int errorcode = result.getInt("errorCode");
                errorMessage = result.getString("errorMessage");
                if (errorcode != 0) {
                    System.out.println("试卷信息上传失败：" + errorMessage);
                } else {
                    isSuccess = true;
                    // Cleared so that a success leaves no stale error text for onPostExecute.
                    errorMessage = "";

                }
            }
        } catch (Exception e1) {
            System.out.println("upload shijuanjiaojie error happened  ");
            e1.printStackTrace();
            errorMessage = "试卷信息上传异常";
            System.out.println("试卷信息上传失败：" + e1.getLocalizedMessage());
            return false;
        }
        return isSuccess;

    }

    public String uploadmesBox(HashMap<String, Object> mes) {
        String isSuccess = null;
        int status_code;
        String response = null;
        try {
            // Only the code is URL-encoded in this variant; the send time is added as it stands.
            String url = "http://exams.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitBoxTag&CustomerID="
                    + MyToos.getUserId(getApplicationContext())// 身份id
                    + "&pam="
                    + (URLEncoder.encode(mes.get("uploadsourcecode").toString())) + ","
                    + mes.get("uploadsendtime").toString();

            System.out.println(url);
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            response = EntityUtils.toString(httpEntity);
            status_code = httpResponse.getStatusLine().getStatusCode();
            if (status_code != 200) {
                // 记录错误并退出线程
                System.out.println("试卷信息上传请求返回：" + status_code);
                errorMessage = "试卷信息上传异常" + status_code;
            } else {
                JSONObject result = new JSONObject(response);
                int errorcode = result.getInt("errorCode");
                errorMessage = result.getString("errorMessage");
                if (errorcode != 0) {
                    System.out.println("试卷信息上传失败：" + errorMessage);
                } else {

                    errorMessage = "";
                    // The only non-null return, so any non-empty result in onPostExecute stands
                    // for this success.
                    isSuccess = "上传成功";
                }
            }
        } catch (Exception e1) {
            System.out.println("upload shijuanjiaojie error happened  ");
            e1.printStackTrace();
            errorMessage = "试卷信息上传异常";
            System.out.println("试卷信息上传失败：" + e1.getLocalizedMessage());
            return null;
        }
        return isSuccess;

    }

    // 显示处理进度条
    public void showProDialog(final String mes) {
        // The latch makes the caller wait until show() has returned, so pdialog is set before the
        // caller goes on.
        final CountDownLatch shown = new CountDownLatch(1);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built on a new thread with its own Looper; Looper.loop() below
                // keeps that thread alive until the dismiss listener quits it.
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                pdialog = new ProgressDialog(SheBaoScan.this);
                pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        looper.quit();
                    }
                });
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setTitle("");
                pdialog.setMessage(mes);
                pdialog.setIndeterminate(false);
                pdialog.setCancelable(true);
                pdialog.show();
                shown.countDown();
                Looper.loop();
            }
        });
        t.start();
        try {
            // If this wait is interrupted the caller goes on, and pdialog may not have been set
            // yet.
            shown.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // NFC扫描事件处理
    private void processIntent(Intent intent) {
        // Cleared again at the end whether or not reading fails, so later tags are accepted.
        isinaction = true;
        isnfcwrong = false;
        // 取出封装在intent 中的TAG
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        for (String tech : tagFromIntent.getTechList()) {
            System.out.println(tech);
        }

        // 将详细信息放入对象
        MifareClassic mfc = MifareClassic.get(tagFromIntent);
        try {
            mfc.connect();
            int type = mfc.getType();
            int sectorCount = mfc.getSectorCount();
            // Every tag type takes the default branch, so type does not change how the tag is
            // read.
            switch (type) {
                default:
                    NFCdataAction(mfc);
                    mfc.close();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            isnfcwrong = true;
            System.out.println("扫描异常");
        }
        isinaction = false;
        // Runs after isinaction is cleared, so a failure sound plays for any error found during
        // this scan.
        checkNFCWrong();
    }

    // 检查检测结果，出现异常播放提示
    public void checkNFCWrong() {
        if (isnfcwrong) {
            initBeepSound();
            // Order matters: initBeepSound loads the sound only while isnfcwrong is true, and the
            // flag is cleared only after playback has started.
            playBeepSoundAndVibrate();
            isnfcwrong = false;
        }
    }

    // 读取NFC标签数据
    public void NFCdataAction(MifareClassic mfc) {
        try {
            // Index 0 reads the first two blocks of sector 4 as hex.
            String info = readData(mfc, 0);
            // readData has already set isnfcwrong for its "Error" results, so here only the
            // message is logged.
            if (info.startsWith("Error")) {
                scanresultview.setText(info + "\n"
                        + scanresultview.getText().toString().trim());
                return;
            } else {
                // Valid data needs no further action here; only invalid data is logged and
                // flagged.
                if (checkKWTdata(info)) {

                } else {
                    // 不合规定的标签数据
                    scanresultview.setText("不符合考试标签内容格式" + "\n"
                            + scanresultview.getText().toString().trim());
                    isnfcwrong = true;
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isnfcwrong = true;
            System.out.println("扫描异常");
            Toast.makeText(SheBaoScan.this, "NFC扫描处理异常", Toast.LENGTH_LONG)
                    .show();
            Toast.makeText(SheBaoScan.this, e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    // Sector开始读取数据
    public String readData(MifareClassic mfc, int index) {
        String result;
        try {
            boolean auth = false;
            // Indices 0 to 3 map to sectors 4 to 7, all opened with the default key A; any other
            // index leaves auth false and returns the error string.
            switch (index) {
                case 0:
                    auth = mfc.authenticateSectorWithKeyA(4,
                            MifareClassic.KEY_DEFAULT);
                    break;
                case 1:
                    auth = mfc.authenticateSectorWithKeyA(5,
                            MifareClassic.KEY_DEFAULT);
                    break;
                case 2:
                    auth = mfc.authenticateSectorWithKeyA(6,
                            MifareClassic.KEY_DEFAULT);
                    break;
                case 3:
                    auth = mfc.authenticateSectorWithKeyA(7,
                            MifareClassic.KEY_DEFAULT);
                    break;
            }
            if (auth) {
                // Two 16-byte blocks give 32 hex characters each, so a full read yields 64
                // characters, the length getDecodeString expects.
                if (index == 0) {
                    int bCount = mfc.getBlockCountInSector(4);
                    int bIndex = mfc.sectorToBlock(4);
                    byte[] data = mfc.readBlock(bIndex);
                    String info = bytesToHexString(data);
                    System.out.println(info);
                    data = mfc.readBlock(bIndex + 1);
                    String info2 = bytesToHexString(data);
                    System.out.println(info2);
                    result = info + info2;
                } else {
                    int bCount = mfc.getBlockCountInSector(index + 4);
                    int bIndex = mfc.sectorToBlock(index + 4);
                    // Sectors 5 to 7 return their first block as UTF-8 text, with no hex
                    // conversion.
                    result = new String(mfc.readBlock(bIndex), "UTF-8");
                }
            } else {
                result = "Error:Sector 4:验证失败";
                isnfcwrong = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "Error:+读取异常";
            isnfcwrong = true;
            return result;
        }
        return result;
    }

    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input gives null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // The unsigned shift plus the mask isolates the high nibble even for negative bytes:
            // byte 0xAB (-85) gives 'a' then 'b'.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            // Character.forDigit returns lowercase letters, so any byte with a nibble of 10 or
            // more produces a letter, and such data fails checkKWTdata.
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    // 检查扫描结果是否合规范
    public boolean checkKWTdata(String source) {
        String reg = "[0-9]{16,}"; // 匹配的规则
        // matches needs the whole string to fit, so only all-digit strings of length 16 or more
        // pass; an empty string fails.
        if (source.matches(reg)) {
            return true;
        } else {
            return false;
        }
    }

    // 成功提示
    public void initSuccessSound() {
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Each call creates a new player and overwrites mediaPlayer, which initBeepSound reuses if
        // it is set.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(beepListener);
        AssetFileDescriptor file = getResources().openRawResourceFd(
                R.raw.nfcsuccess);
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(), file
                    .getStartOffset(), file.getLength());
            file.close();
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // A null player makes the play method skip the sound but still vibrate.
            mediaPlayer = null;
        }
    }

    // 播放提示声音并震动
    private void playSuccessSoundAndVibrate() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    // 提示声音
    private void initBeepSound() {
        // Loads the failure sound only once; if a player already exists, it is reused with
        // whatever sound it was prepared with.
        if (isnfcwrong) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(beepListener);

                AssetFileDescriptor file = getResources().openRawResourceFd(
                        R.raw.nfcfail);
                try {
                    mediaPlayer.setDataSource(file.getFileDescriptor(), file
                            .getStartOffset(), file.getLength());
                    file.close();
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    // On failure the player stays null, so playBeepSoundAndVibrate plays nothing.
                    mediaPlayer = null;
                }
            }
        }
    }

    // 播放声音
    private void playBeepSoundAndVibrate() {
        if (isnfcwrong) {
            if (mediaPlayer != null) {
                try {
                    // The one-second sleep blocks the calling thread, which in processIntent is
                    // the thread handling the NFC intent.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();
            }
        }
    }

    // 当声音播放结束时执行
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding on completion lets the next start() replay the sound from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

}
