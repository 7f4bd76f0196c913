/*
 * Shows a menu of app entries passed in through the launching Intent. Tapping an entry either
 * opens another copy of this screen for the entry's children, or opens a screen chosen by the
 * entry's tag, falling back to a web page addressed by the entry id. The "JKGL" tag instead
 * fetches an account list from a server on an AsyncTask, shows a progress dialog on a separate
 * looper thread meanwhile, and then offers the accounts in a custom dialog. The fields users,
 * pdialog and errormes carry state between the background fetch, the progress dialog and the
 * result handling.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.emergency.EmergencyList;
import com.zenretec.kaowu.kaodianinfo.InfoTongJiList;
import com.zenretec.kaowu.kaodianinfo.SearchInfoList;
import com.zenretec.kaowu.kaodianinfo.ShangBaoKDList;
import com.zenretec.kaowu.kaodiansettings.KaoDianList;
import com.zenretec.kaowu.kaodiansettings.TongJiKDList;
import com.zenretec.kaowu.kemu.KeMuList;
import com.zenretec.kaowu.shijuanmanage.GPSDevTestList;
import com.zenretec.kaowu.shijuanmanage.QingDian;
import com.zenretec.kaowu.shijuanmanage.ShiJuantypeSelect;
import com.zenretec.kaowu.shijuanmanage.XMTDevList2;
import com.zenretec.kscalendar.ExamList;
import com.zenretec.zhunkaozheng.ZhunkaoInfo;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.tools.App;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChildAppList extends MyActivity {
    /**
     * Entries read from the "apps" extra; when null or empty no adapter or click listener is
     * attached, so the list stays blank.
     */
    private ArrayList<App> sources;
    private ChildApplistAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate() {
        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(1);
        this.setContentView(R.layout.childapplist);
        // init reads the launching Intent's extras, so this activity expects "title" and "apps" to
        // be supplied by whoever starts it.
        init();
    }

    public void init() {
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing pops one level: nested menus are separate instances of this activity
                // on the back stack.
                finish();
            }
        });

        TextView title = (TextView) this.findViewById(R.id.title);
        // For nested levels this is the parent entry's name, set where the child intent is built
        // below.
        title.setText(this.getIntent().getStringExtra("title"));

        // Unchecked cast: the "apps" extra must hold an ArrayList of App put in as a Serializable.
        sources = (ArrayList<App>) this.getIntent().getSerializableExtra(
                "apps");
        // The adapter is built even when sources is null, but it is only attached inside the check
        // below.
        adapter = new ChildApplistAdapter(ChildAppList.this, sources);
        listView = (ListView) this.findViewById(R.id.list);
        if (sources != null && sources.size() > 0) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
                    // arg2 is the tapped position and indexes straight into sources, the same list
                    // the adapter shows.
                    ArrayList<App> appchildlist = sources.get(arg2).getChilds();
                    if (appchildlist.size() > 0) {

                        // Entries with children reopen this same activity with the child list, so
                        // menus can nest to any depth.
                        Intent intent = new Intent(ChildAppList.this,
                                ChildAppList.class);
                        intent.putExtra("apps", appchildlist);
                        intent.putExtra("title", sources.get(arg2).getName());
                        startActivity(intent);

                    } else {
                        String appname = sources.get(arg2).getName();
                        String apptag = sources.get(arg2).getTag();
                        System.out.println(apptag);
                        // Tags are compared ignoring case, in order; the first match wins, and a
                        // tag matching none falls through to the web page branch at the end.
                        if (apptag.equalsIgnoreCase("GPSPLAN")) {
                            Intent examlist = new Intent(ChildAppList.this,
                                    ExamList.class);
                            startActivity(examlist);

                        } else if (apptag.equalsIgnoreCase("DEVICECOMMAND")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    DevCommandSMS.class);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("SJ_TagMng")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    ShiJuantypeSelect.class);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("kmlr")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    KeMuList.class);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("gpstest")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    GPSDevTestList.class);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("kdsz")) {
                            // "kdsz" and "kdap" open the same KaoDianList screen and differ only
                            // in the "tag" extra, 0 versus 1.
                            Intent devcmd = new Intent(ChildAppList.this,
                                    KaoDianList.class);
                            devcmd.putExtra("tag", 0);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("kdap")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    KaoDianList.class);
                            devcmd.putExtra("tag", 1);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("rytj")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    TongJiKDList.class);
                            devcmd.putExtra("tag", 0);
                            startActivity(devcmd);

                        } else if (apptag.equalsIgnoreCase("qkxxsb")) {
                            // "qkxxsb" and "qkxxxg" share ShangBaoKDList the same way, with "tag"
                            // 0 and 1 respectively.
                            Intent devcmd = new Intent(ChildAppList.this,
                                    ShangBaoKDList.class);
                            devcmd.putExtra("tag", 0);
                            startActivity(devcmd);

                        } else if (apptag.equalsIgnoreCase("qkxxtj")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    InfoTongJiList.class);
                            devcmd.putExtra("tag", 0);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("qkxxxg")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    ShangBaoKDList.class);
                            devcmd.putExtra("tag", 1);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("kwxxtj")) {
                            Intent devcmd = new Intent(ChildAppList.this,
                                    SearchInfoList.class);
                            startActivity(devcmd);
                        } else if (apptag.equalsIgnoreCase("JKGL")) {
                            // No screen is opened here directly; the account chooser appears only
                            // after the background fetch succeeds.
                            asyncGetXMTUser();
                        } else if (apptag.equalsIgnoreCase("shijuanqingdian05")) {
                            Intent it = new Intent(ChildAppList.this, QingDian.class);
                            startActivity(it);
                        } else if (apptag.equalsIgnoreCase("zkzxinxi")) {
                            Intent it = new Intent(ChildAppList.this, ZhunkaoInfo.class);
                            startActivity(it);
                        } else if (apptag.equalsIgnoreCase("jstzrz")) {
                            // 应急通知记录
                            Intent intent = new Intent(ChildAppList.this, EmergencyList.class);
                            startActivity(intent);
                        } else if (apptag.equalsIgnoreCase("ptts")) {
                            Intent intent = new Intent(ChildAppList.this, TuiSongList.class);
                            startActivity(intent);
                        } else {
                            // Fallback for any other tag: the entry id becomes the appid query
                            // value, e.g. id 57 gives an address ending in "?appid=57".
                            String url = "https://kuang.exam-portal.example/app?appid="
                                    + sources.get(arg2).getId();
                            if (!url.startsWith("http")) {
                                url = "https://kuang.exam-portal.example" + url;
                            }
                            System.out.println(url);
                            Intent it = new Intent(ChildAppList.this,
                                    WebPages.class);
                            // The entry's name goes to WebPages alongside the address under the
                            // "appname" key.
                            it.putExtra("appname", appname);
                            it.putExtra("url", url);
                            startActivity(it);

                        }
                    }
                }
            });

        }

    }

    /**
     * Order matters: the progress dialog is started first, then the task runs getXMTUser off the
     * UI thread, and onPostExecute on the UI thread closes the dialog and either shows the chooser
     * or a toast.
     */
    public void asyncGetXMTUser() {

        AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> getkstask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

            @Override
            protected void onPostExecute(
                    ArrayList<HashMap<String, Object>> result) {

                // pdialog is assigned on the dialog thread, so it is checked before use.
                if (pdialog != null) {
                    pdialog.cancel();
                    // Dismissing fires the listener set in showProDialog, which quits that
                    // thread's looper and lets the thread end.
                    pdialog.dismiss();
                }

                // A null result covers every failure and the empty case; getXMTUser has already
                // put the matching text in errormes.
                if (result != null) {
                    // Kept in a field because the dialog item click handlers read it later, after
                    // this method returns.
                    users = result;
                    showXMTUserItem();
                } else {
                    Toast.makeText(getApplicationContext(), errormes,
                            Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            protected ArrayList<HashMap<String, Object>> doInBackground(
                    Void... params) {
                return getXMTUser();
            }
        };

        showProDialog("正在获取账户信息请稍后...");
        getkstask.execute();
    }

    /**
     * Account rows from the last successful fetch; each map holds the seven string keys copied in
     * getXMTUser.
     */
    private ArrayList<HashMap<String, Object>> users;
    private ProgressDialog pdialog;
    /**
     * Written on the background thread by getXMTUser and read in onPostExecute for the failure
     * toast.
     */
    private String errormes;

    /**
     * Blocking network call, so it must run off the main thread as doInBackground does. It POSTs
     * to the endpoint with the current user id as CustomerID and expects a JSON object with
     * errorCode, errorMessage and result. It returns one map per result element, or null on a
     * non-200 status, a nonzero errorCode, an empty result or any exception.
     */
    public ArrayList<HashMap<String, Object>> getXMTUser() {
        ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
        String url = "https://sh.exam-portal.example/SysSet/PhoneFun.aspx?TypeID=2&ControlID=428&CustomerID="
                + MyToos.getUserId(this);
        System.out.println(url);
        try {
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpPost);

            HttpEntity entity = response.getEntity();
            // The body is read before the status is checked; only a 200 response is parsed.
            String str = EntityUtils.toString(entity);
            int status_code = response.getStatusLine().getStatusCode();
            if (status_code == 200) {
                JSONArray jArr = new JSONArray();
                JSONObject jb = new JSONObject(str);
                int error = jb.getInt("errorCode");
                // Saved before errorCode is tested, so on a nonzero code the server's own message
                // is what the toast shows.
                errormes = jb.getString("errorMessage");

                if (error == 0) {
                    String sresult = jb.getString("result");
                    // Empty data is caught twice: first as the raw "[]" string, then after parsing
                    // as an array; both give the "no data" message and null.
                    if (sresult.equalsIgnoreCase("[]")) {
                        errormes = "没有相关数据";
                        newslist = null;

                    } else {

                        jArr = jb.getJSONArray("result");
                        if (jArr.toString().equalsIgnoreCase("[]")) {
                            errormes = "没有相关数据";
                            newslist = null;
                        } else {
                            if (jArr != null && jArr.length() > 0) {

                                for (int i = 0; i < jArr.length(); i++) {
                                    // getString throws if any of the seven keys is missing; the
                                    // catch below then returns null, dropping rows already
                                    // collected.
                                    HashMap<String, Object> exam = new HashMap<String, Object>();
                                    JSONObject jObj = jArr.getJSONObject(i);
                                    exam.put("ID", jObj.getString("ID"));
                                    exam.put("ControlID",
                                            jObj.getString("ControlID"));
                                    exam.put("CustomerID",
                                            jObj.getString("CustomerID"));
                                    exam.put("LoadUserName",
                                            jObj.getString("LoadUserName"));
                                    exam.put("LoadUserPwd",
                                            jObj.getString("LoadUserPwd"));
                                    exam.put("DelFlag",
                                            jObj.getString("DelFlag"));
                                    exam.put("SelectDiv",
                                            jObj.getString("SelectDiv"));
                                    newslist.add(exam);
                                }
                            }
                        }
                    }

                } else {
                    newslist = null;
                }


            } else {
                errormes = "获取卷库侦测账户失败！";
                newslist = null;
            }

        } catch (Exception e) {
            System.out.println("get xmtuser error happened  ");
            errormes = "获取卷库侦测账户失败！";
            e.printStackTrace();
            newslist = null;
        }

        return newslist;
    }

    /**
     * Builds and shows the dialog on a new thread that prepares its own Looper. Looper.loop blocks
     * that thread until the dismiss listener quits it, so the thread lives exactly as long as the
     * dialog.
     */
    public void showProDialog(final String mes) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                // pdialog is set here, on this thread, while the fetch may already be running;
                // onPostExecute reads the same field.
                pdialog = new ProgressDialog(ChildAppList.this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
                pdialog.setTitle("");
                pdialog.setMessage(mes);
                pdialog.setIndeterminate(false);// 设置进度条是否为不明确
                // Cancelling with the back key also dismisses and ends the looper, but the fetch
                // keeps running and onPostExecute still fires.
                pdialog.setCancelable(true);// 设置进度条是否可以按退回键取消
                // Captured now because the listener runs later and must quit this thread's looper,
                // not the caller's.
                final Looper looper = Looper.myLooper();
                pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        looper.quit();
                    }
                });
                pdialog.show();
                Looper.loop();

            }
        });
        t.start();
    }

    /**
     * Builds the chooser only when at least one account exists: a header, one item per account,
     * then a cancel item. Picking an account saves its name and password through
     * MyToos.SaveXmtUser and opens XMTDevList2.
     */
    public void showXMTUserItem() {

        if (users != null && users.size() > 0) {
            ArrayList<DialogItem> items = new ArrayList<DialogItem>();
            items.add(new DialogItem("请选择账户", R.layout.custom_dialog_up));
            // The first account is added on its own and the rest by the loop from index 1; e.g.
            // three accounts give header, three account items and cancel, five items.
            String fname = users.get(0).get("LoadUserName").toString();
            items.add(new DialogItem(fname, R.layout.custom_dialog_middle) {

                @Override
                public void onClick() {

                    String fpwd = users.get(0).get("LoadUserPwd").toString();
                    MyToos.SaveXmtUser(ChildAppList.this, fname, fpwd);
                    Intent devcmd = new Intent(ChildAppList.this,
                            XMTDevList2.class);

                    startActivity(devcmd);
                }

            });
            if (users.size() > 1) {

                for (int i = 1; i < users.size(); i++) {
                    // A per-iteration copy of i, so each anonymous item captures its own index
                    // rather than the changing loop variable.
                    int index = i;
                    String sname = users.get(index).get("LoadUserName").toString();


                    items.add(new DialogItem(sname, R.layout.custom_dialog_middle) {

                        @Override
                        public void onClick() {

                            // Name and password are looked up in users at click time, by the
                            // captured index.
                            String sname = users.get(index).get("LoadUserName").toString();
                            String spwd = users.get(index).get("LoadUserPwd").toString();
                            MyToos.SaveXmtUser(ChildAppList.this, sname, spwd);
                            Intent devcmd = new Intent(ChildAppList.this,
                                    XMTDevList2.class);

                            startActivity(devcmd);
                        }

                    });

                }

            }
            items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));

            // Items appear in the order they were added to the list.
            Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
        }

    }
}
