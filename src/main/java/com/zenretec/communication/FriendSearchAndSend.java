/*
 * Lets the user search users on the server page by page, tick rows, and on back either return the
 * chosen ids to the caller or store them in a local friend group. A new search, clear, refresh or
 * resume resets pageIndex to 1 and calls asyncGetNewsXList, whose background step runs getNewsList
 * and whose post-step replaces or extends source and rebuilds the list through setXListView. Each
 * row is a map whose isselected value of "0" or "1" is flipped by taps or by setQuanxuan. The back
 * button runs SaveData off the main thread, then finishes. showProDialog puts up a spinner before
 * each task, and the task's post-step takes it down.
 */
package com.zenretec.communication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.list.custom.XListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.AppList;
import kszj.kwt.KWTApp;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendSearchAndSend extends MyActivity implements XListView.IXListViewListener {
    /**
     * Select-all state toggled by setQuanxuan; it is not recomputed from single-row taps, so after
     * tapping rows the next press still just flips this flag.
     */
    private boolean isquanxuan = false;
    private String groupname = "";
    /**
     * Read in onCreate from the action extra with default 0; SaveData treats 1 as return-ids mode
     * and any other value as group-save mode.
     */
    private int request = 0;//0查看,1:好友选择返回
    /**
     * Set only in SaveData when at least one friend is returned or inserted; the save task's
     * post-step shows a toast while it is still false.
     */
    private boolean hasfriends = false;
    /**
     * Assigned on showProDialog's own thread and dismissed by the tasks' post-steps; the list task
     * also sets it back to null.
     */
    private ProgressDialog pdialog;
    private FriendGroupListAdapter sa;
    /**
     * Rows of the list, each a map with friendname, friendid, friendinfo and isselected as "0" or
     * "1"; page 1 results replace it and later pages are appended.
     */
    private ArrayList<HashMap<String, Object>> source;
    private XListView listView;
    /**
     * Message left by the last getNewsList call, shown as a toast when the first page comes back
     * empty.
     */
    private String errormes = "";
    /**
     * 1-based page number sent to the server; reset to 1 by every search, clear, refresh and
     * resume, and raised by onLoadMore.
     */
    private int pageIndex = 1;
    private String keywords = "";
    private EditText keywordsedittex;
    private Button canclebt;
    /**
     * First visible row that setXListView scrolls back to after rebuilding the adapter; 0 on
     * refresh, the current position on load-more.
     */
    private int place = 0;
    private String[] groups;

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume, not only the first, from the first page with the current
        // keywords.
        pageIndex = 1;
        asyncGetNewsXList();

    }

    public void onCreate() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.friendsearchandsend);
        // Target group for group-save mode in SaveData.
        groupname = getIntent().getStringExtra("groupname");
        init();

        // Read after init; init does not use request, and SaveData only reads it once the back
        // button is pressed.
        request = getIntent().getIntExtra("action", 0);
    }

    public void init() {
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Back always saves the selection and then finishes, in either mode.
                asyncSaveGFData();
            }

        });

        Button selectedall = (Button) findViewById(R.id.selectall);
        selectedall.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setQuanxuan();
            }

        });
        listView = (XListView) findViewById(R.id.list);
        setSearchBar();

    }

    public void setSearchBar() {
        keywordsedittex = (EditText) findViewById(R.id.searchwordsfield);
        keywordsedittex.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // getCurrentFocus returns null when no view has focus; the catch keeps that
                    // from stopping the search below.
                    try {
                        ((InputMethodManager) (FriendSearchAndSend.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE)))
                                .hideSoftInputFromWindow(FriendSearchAndSend.this
                                                .getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    keywords = keywordsedittex.getText().toString().trim();
                    pageIndex = 1;
                    asyncGetNewsXList();
                }
                // Returning false lets the editor's own handling of the action run as well.
                return false;
            }
        });

        keywordsedittex.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                int clen = 0;
                clen = keywordsedittex.getText().toString().length();
                // The clear button is visible only while the field holds text; canclebt is
                // assigned below, before any typing can fire this.
                if (clen == 0) {
                    canclebt.setVisibility(View.GONE);
                } else {

                    canclebt.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        canclebt = (Button) findViewById(R.id.searchbarcleartext);
        Button searchbt = (Button) findViewById(R.id.searchbarbt);

        canclebt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Emptying the field fires the watcher above, which hides this button again.
                keywordsedittex.setText("");
                keywords = "";
                try {
                    ((InputMethodManager) (FriendSearchAndSend.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE)))
                            .hideSoftInputFromWindow(FriendSearchAndSend.this
                                            .getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pageIndex = 1;
                asyncGetNewsXList();

            }
        });

        searchbt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    ((InputMethodManager) (FriendSearchAndSend.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE)))
                            .hideSoftInputFromWindow(FriendSearchAndSend.this
                                            .getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                keywords = keywordsedittex.getText().toString().trim();
                pageIndex = 1;
                asyncGetNewsXList();
            }
        });

        // Starts hidden to match the empty field, since the watcher only fires on a change.
        canclebt.setVisibility(View.GONE);

    }

    public void addGroup() {
        final EditText inputmes = new EditText(this);
        // Uses the parent activity, not this one, as the dialog's context.
        Dialog ad = new AlertDialog.Builder(this.getParent())
                .setTitle("请输入分组名称！")
                .setView(inputmes)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String keyword = inputmes.getText().toString()
                                        .trim();

                                // An empty name only shows a toast; the dialog still closes, as
                                // AlertDialog buttons dismiss it by default.
                                if (TextUtils.isEmpty(keyword)) {
                                    Toast.makeText(FriendSearchAndSend.this,
                                            "请输入分组名称！", Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    im.hideSoftInputFromWindow(inputmes
                                            .getWindowToken(), 0);
                                    // Stores the new group through MyToos, then reloads the local
                                    // friends into source and sa.
                                    MyToos.addFriendGroup(
                                            FriendSearchAndSend.this, keyword);
                                    getlocalGroups();

                                }

                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        }).create();

        ad.show();

    }

    public void getlocalGroups() {
        String username = MyToos.getUserShortName(this);
        String localfriendstr = MyToos.getLocalFriends(this, username);
        if (localfriendstr != null && localfriendstr.length() > 0) {
            // The stored string is a ';'-separated list of "id@name" entries turned into rows by
            // tranFrends; a null or empty string leaves source and sa as they were.
            String[] receivefriends = localfriendstr.split(";");
            source = tranFrends(receivefriends);
            sa = new FriendGroupListAdapter(this, source);
        }
    }

    public void asyncSaveGFData() {
        AsyncTask<Void, Void, Void> getkstask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPostExecute(Void result) {
                if (pdialog != null) {
                    pdialog.cancel();
                    pdialog.dismiss();
                }
                // finish runs whether or not anything was saved.
                if (!hasfriends) {
                    Toast.makeText(FriendSearchAndSend.this, "没有选择好友！", Toast.LENGTH_SHORT).show();
                }
                FriendSearchAndSend.this.finish();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Runs on the background thread; the result set there is delivered when finish is
                // called in the post-step.
                SaveData();
                return null;
            }

        };
        // showProDialog blocks until the spinner shows, so pdialog is already set when
        // onPostExecute reads it.
        showProDialog("正在添加好友请稍后...");
        getkstask.execute();

    }

    public ArrayList<HashMap<String, Object>> tranFrends(String[] fstr) {

        ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < fstr.length; i++) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Each entry must contain '@': "7@Name" gives friendid "7", friendname "Name", and
            // keeps the whole string as friendinfo.
            String[] friendinfo = fstr[i].split("@");
            data.put("friendname", friendinfo[1]);
            data.put("friendid", friendinfo[0]);
            data.put("friendinfo", fstr[i]);

            // Every row starts unselected.
            data.put("isselected", "0");
            friends.add(data);

        }
        return friends;
    }

    public void setQuanxuan() {

        // Nothing to toggle on an empty or not yet loaded list.
        if (source == null || source.size() == 0) {
            return;
        }

        if (isquanxuan) {
            isquanxuan = false;
        } else {

            isquanxuan = true;

        }
        for (int i = 0; i < source.size(); i++) {
            // Example: rows "1","0","0" with the flag false become "1","1","1" after one press,
            // "0","0","0" after the next.
            source.get(i).put("isselected", isquanxuan ? "1" : "0");
        }
        sa.notifyDataSetChanged();

    }

    public void SaveData() {

        // Mode 1 returns the selected ids to the caller through setResult; any other mode writes
        // the selected rows into the local group named by groupname.
        if (request == 1) {

            if (source == null || source.size() == 0) {
                // With no rows the caller still gets RESULT_OK, with empty friendsid, fileid and
                // filename.
                Intent it = new Intent();

                it.putExtra("friendsid", "");
                it.putExtra("fileid", "");
                it.putExtra("filename", "");
                this.setResult(RESULT_OK, it);
            } else {
                // 保存数据
                String result = "";
                for (int i = 0; i < source.size(); i++) {
                    if (source.get(i).get("isselected").toString()
                            .equalsIgnoreCase("1")) {
                        // The id equal to the createuser extra is left out; rows 3, 5 and 8
                        // selected with createuser "5" give friendsid "3,8".
                        if (!source
                                .get(i)
                                .get("friendid")
                                .toString()
                                .equalsIgnoreCase(
                                        getIntent().getStringExtra("createuser"))) {

                            if (result.length() == 0) {
                                result += source.get(i).get("friendid")
                                        .toString();
                            } else {
                                result += "," + source.get(i).get("friendid")
                                        .toString();
                            }
                            hasfriends = true;
                        }

                    }

                }

                Intent it = new Intent();
                it.putExtra("friendsid", result);
                // filename and fileid are passed back from this activity's own intent; fileid is
                // read as an int, -1 when absent.
                it.putExtra("filename", this.getIntent().getStringExtra(
                        "filename"));
                it.putExtra("fileid",
                        this.getIntent().getIntExtra("fileid", -1));
                this.setResult(RESULT_OK, it);
            }

        } else {
            if (source == null || source.size() == 0) {
                // Nothing is written when the list is empty.
                return;
            }

            DataBase db = new DataBase(this);
            db.open();
            for (int i = 0; i < source.size(); i++) {

                HashMap<String, Object> data = source.get(i);
                if (data.get("isselected").toString().equalsIgnoreCase("1")) {

                    // A selected row is inserted only when queryGF returns false for this group
                    // and friend name.
                    if (!db.queryGF(groupname,
                            data.get("friendname").toString())) {
                        // Rows from the server search carry an empty friendinfo, so that is what
                        // gets stored for them.
                        db.insertGF(groupname, data.get("friendinfo")
                                .toString(), data.get("friendname").toString());
                        hasfriends = true;
                    }

                }

            }
            db.close();
            return;
        }

    }

    /**
     * Shows the spinner from a new thread that gets its own Looper. The dialog belongs to that
     * thread, and the thread's Looper quits when the dialog is dismissed. The caller waits until
     * the dialog shows, so a caller's task always finds it in pdialog.
     */
    public void showProDialog(final String mes) {
        final CountDownLatch shown = new CountDownLatch(1);
        Thread t = new Thread(new Runnable() {

            public void run() {
                // The thread needs its own Looper before the dialog is created, and the dismiss
                // listener quits that same Looper.
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                pdialog = new ProgressDialog(FriendSearchAndSend.this);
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
                // Counting down before loop matters: loop blocks until quit, so a later countDown
                // would hold the caller until the dialog is dismissed.
                shown.countDown();
                Looper.loop();
            }
        });

        t.start();
        try {
            // Blocks the calling thread, the main thread for both callers here, until show has
            // returned.
            shown.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setXListView() {
        listView.setDivider(getResources().getDrawable(R.drawable.line2));
        listView.setDividerHeight(1);
        // Unbinds the old adapter before a new one is built from source.
        listView.setAdapter(null);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);

        try {


            // A fresh adapter over the whole source list, not only the newest page, is bound on
            // every call.
            sa = new FriendGroupListAdapter(this, source);
            // A full page is 20 rows: 20 rows after page 1 keep load-more on, 15 turn it off; once
            // past 19 it stays on until a page comes back empty.
            if (source.size() > 19) {
                listView.setPullLoadEnable(true);
            } else {
                listView.setPullLoadEnable(false);
            }
            listView.setAdapter(sa);
            // Scrolls back to place so a load-more keeps the user's position after the rebuild.
            listView.setSelectionFromTop(place, 0);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The row id is used as the index into source; the tap flips isselected
                    // between "0" and "1" and redraws.
                    HashMap<String, Object> info = source.get((int) id);
                    if (info.get("isselected").toString()
                            .equalsIgnoreCase("0")) {
                        info.put("isselected", "1");
                    } else {
                        info.put("isselected", "0");

                    }
                    sa.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void endUpData() {
        // Stops both indicators, since this runs after a refresh and after a load-more alike, then
        // stamps the current time as the last refresh.
        listView.stopLoadMore();
        listView.stopRefresh();
        listView.setRefreshTime(DateFormat.format("yyyy-MM-dd hh:mm:ss",
                new Date()).toString());
    }

    public void asyncGetNewsXList() {
        AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

            @Override
            protected void onPostExecute(
                    ArrayList<HashMap<String, Object>> result) {

                // Dismissing quits the spinner thread's Looper through its listener; clearing
                // pdialog means a later post-step sees null until a new spinner is shown.
                if (pdialog != null) {
                    pdialog.cancel();
                    pdialog.dismiss();
                    pdialog = null;
                }

                endUpData();
                if (result != null && result.size() > 0) {
                    // Page 1 replaces source; later pages are appended; either way the list is
                    // rebuilt and scrolled back to place.
                    if (pageIndex == 1) {

                        source = (ArrayList<HashMap<String, Object>>) result;
                        setXListView();
                    } else {
                        source.addAll(result);
                        setXListView();
                    }

                } else {

                    // An empty first page clears the list and shows errormes; an empty later page
                    // only turns load-more off.
                    if (pageIndex == 1) {
                        listView.setAdapter(null);
                        listView.setPullLoadEnable(false);
                        Toast.makeText(FriendSearchAndSend.this, errormes,
                                Toast.LENGTH_SHORT).show();

                    } else {
                        listView.setPullLoadEnable(false);
                        Toast.makeText(FriendSearchAndSend.this, "没有更多数据",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            protected void onPreExecute() {

                // Runs on the main thread, which waits in showProDialog until the spinner has
                // shown.
                showProDialog("正在获取数据请稍后...");
            }

            @Override
            protected ArrayList<HashMap<String, Object>> doInBackground(
                    Void... params) {
                ArrayList<HashMap<String, Object>> data = getNewsList();

                return data;
            }

        };
        mytask.execute();
    }

    public void onLoadMore() {
        pageIndex++;
        // Remembers the scroll position before the next page replaces the adapter.
        place = listView.getFirstVisiblePosition();
        asyncGetNewsXList();
    }

    public void onRefresh() {
        pageIndex = 1;
        // Refresh starts at page 1 and scrolls back to the top.
        place = 0;
        asyncGetNewsXList();
    }

    public ArrayList<HashMap<String, Object>> getNewsList() {
        ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
        HttpPost httpPost = null;
        HttpEntity entity = null;
        try {
            // Keywords are URL-encoded as UTF-8; the page size is fixed at 20, matching the
            // more-than-19 check in setXListView.
            String url = "http://exams.example//kwglapi/Interface/QueryUser"
                    + "?key=" + URLEncoder.encode(keywords, "UTF-8")
                    + "&page=" + pageIndex + "&pagesize=" + 20;
            System.out.println(url);

            httpPost = new HttpPost(url);
            HttpClient httpclient = AppList
                    .getNewHttpClient();
            // Copies every cookie in KWTApp.cookies into this client's store so the request
            // carries the app's stored cookies.
            for (int i = 0; i < KWTApp.cookies.size(); i++) {
                ((AbstractHttpClient) httpclient).getCookieStore().addCookie(
                        KWTApp.cookies.get(i));
            }
            HttpResponse response = null;
            String str = "";

            response = httpclient.execute(httpPost);

            entity = response.getEntity();

            // The body is read before the status is checked.
            str = EntityUtils.toString(entity);
            int status_code = 0;
            status_code = response.getStatusLine().getStatusCode();

            if (status_code == 200) {
                System.out.println("公告列表re：" + status_code + "  " + str);
                JSONArray jArr = new JSONArray();

                JSONObject jb;
                jb = new JSONObject(str);
                int error = jb.getInt("errorCode");
                // errorMessage is kept for every 200 response, so a nonzero errorCode returns an
                // empty list and that server message is the toast shown.
                errormes = jb.getString("errorMessage");

                if (error == 0) {
                    // An empty result array sets its own message and returns an empty list.
                    if (jb.getString("result").equalsIgnoreCase("[]")) {
                        errormes = "没有相关数据";
                    } else {
                        jArr = jb.getJSONArray("result");

                        if (jArr.toString().equalsIgnoreCase("[]")) {
                            errormes = "没有相关数据";
                        } else {
                            if (jArr == null || jArr.length() <= 0) {
                            } else {
                                for (int i = 0; i < jArr.length(); i++) {
                                    HashMap<String, Object> exam = new HashMap<String, Object>();
                                    JSONObject jObj = jArr.getJSONObject(i);
                                    exam.put("friendname",
                                            jObj.getString("name"));
                                    // friendid is an Integer here, unlike the String ids from
                                    // tranFrends; SaveData reads both with toString.
                                    exam.put("friendid", jObj.getInt("id"));

                                    exam.put("friendinfo", "");
                                    exam.put("isselected", "0");
                                    newslist.add(exam);
                                }

                            }
                        }

                    }

                }
            } else {
                // Any non-200 status returns an empty list with this message.
                errormes = "获取公告信息失败！";
                return newslist;

            }

        } catch (Exception e) {
            System.out.println("get planpoints error happened  ");
            // Any exception, such as a missing JSON field, sets this message; rows parsed before
            // the failure are still returned.
            errormes = "获取信息信息失败！";
            e.printStackTrace();

        }
        return newslist;

    }

}
