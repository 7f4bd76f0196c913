/*
 * Shows a web page in a WebView, loading the URL from the launching intent after the app's stored
 * session cookies are copied into the WebView cookie store. Navigations to "kwt:" URLs are caught
 * in shouldOverrideUrlLoading. Plan links are decoded as GB2312 and split on '&' into extras for
 * Route. Single-site links become coordinates for NowLocation, and group links become an area id
 * for KaoshiPlace. Upload links open a chooser whose file or camera activity returns a path to
 * onActivityResult, and runJavaScript passes that path to the page's upload() on the handler's
 * thread. The pdialog field is shared by showProDialog, the link handlers and onResume, each of
 * which clears it.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenretec.kscalendar.KaoshiPlace;
import com.zenretec.kscalendar.NowLocation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebPages extends MyActivity {
    /**
     * Created while the activity is constructed, so posts run on that thread's looper, normally
     * the main thread, where the WebView must be touched.
     */
    private Handler mHandler = new Handler();
    private WebView wv;
    /**
     * Spinner shown while a kwt: link is parsed; showProDialog sets it, and onResume, the link
     * handlers and the error path cancel, dismiss and null it.
     */
    private ProgressDialog pdialog;

    private String cookie = null;
    /**
     * Activity reference used by the chrome client for the progress bar and by deleteCache.
     */
    final Activity context = this;

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any spinner left from a kwt: navigation when the user comes back from Route,
        // NowLocation or the upload pickers.
        if (this.pdialog != null) {
            this.pdialog.cancel();
            this.pdialog.dismiss();
            this.pdialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both upload choices start their activity with request code 0 and return the chosen path
        // in the "filepath" extra; a cancelled pick with no data is ignored.
        if (requestCode == 0 && data != null) {
            String filepathl = data.getStringExtra("filepath");
            final runJavaScript r = new runJavaScript();
            r.runOnAndroidJavaScript(filepathl);
        }
    }

    @Override
    // 设置回退
    // 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history steps the WebView back and consumes the key. Every other case,
        // including other keys and Back with no history, clears the WebView cache databases at the
        // outer else and lets the superclass handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) { // 表示按返回键
            if (wv.canGoBack()) {
                wv.goBack(); // 后退
            } else {
                deleteCache();
                // 如果不做任何处理，点击系统“Back”键退出应用程序
                this.finish();
            }
            return true; // 已处理

        } else {
            deleteCache();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate() {
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.webpage);

        Intent it = this.getIntent();

        // The "appname" extra becomes the window title.
        String getappname = it.getStringExtra("appname");
        setTitle(getappname);

        // The same URL is the cookie target below and in the SSL handler, so the cookies apply to
        // the starting page's site.
        final String url = it.getStringExtra("url");

        wv = (WebView) this.findViewById(R.id.webkitWebView1);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.requestFocus();

        // GB2312 is also the charset used to decode kwt: links and to read getData responses.
        wv.getSettings().setDefaultTextEncodingName("gb2312");// 设置页面编码
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setBuiltInZoomControls(true);

        wv.getSettings().setSavePassword(false);

        // Activity和Webview根据加载程度决定进度条的进度大小
        // 当加载到100%的时候 进度条自动消失
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100, while the window progress bar runs 0 to 10000, so 50
                // percent becomes 5000 and 100 fills and hides the bar.
                context.setProgress(progress * 100);
            }
        });

        // 取得cookie
        List<Cookie> sessionCookie = KWTApp.cookies;
        // createInstance must run before CookieSyncManager.getInstance() at the sync call, which
        // otherwise throws.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();

        // 如果有同步cookie到webview
        if (sessionCookie != null) {
            // Each stored cookie is set on its own as "name=value;", so a cookie named sid with
            // value 42 gives "sid=42;". This local string shadows the unused field of the same
            // name.
            String cookie = "";
            for (int i = 0; i < KWTApp.cookies.size(); i++) {
                cookie = KWTApp.cookies.get(i).getName()
                        + "=";
                cookie += KWTApp.cookies.get(i)
                        .getValue() + ";";
                cookieManager.setCookie(url, cookie);
            }
            // Flushes the cookies just set so the first loadUrl can send them.
            CookieSyncManager.getInstance().sync();
        } else {
            System.out.println("-------Cookie NONE---------");
        }

        wv.loadUrl(url);

        // The "issuccess" extra is passed to the page's getfromAndroid() once the page has finished
        // loading; jsString keeps it inside the quoted JavaScript literal.
        final String getfilepath = it.getStringExtra("issuccess");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {

                // On any certificate error the login session key is written as a cookie for the
                // starting URL and the load is cancelled, so that page is not shown.
                CookieManager.getInstance().setCookie(url, Login.sessionKey);

                handler.cancel();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    final String url) {

                // Returning true means the URL was handled here; the false returns for a short
                // device id or a parse exception let the WebView load the URL itself.
                System.out.println("判断是否处理url：" + url);
                try {
                    // "kwt:planmap1" also starts with "kwt:planmap", so it is checked inside that
                    // branch. planmap1 leads to vehicle tracking with a carId and isdanwei 1; any
                    // other planmap leads to plan tracking with isdanwei 0.
                    if (url.startsWith("kwt:planmap")) {
                        if (url.startsWith("kwt:planmap1")) {
                            showProDialog("即将转到车辆跟踪页面...");
                            String urldecode = "";
                            try {
                                urldecode = java.net.URLDecoder.decode(url,
                                        "gb2312");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            System.out.println("计划url:" + urldecode);

                            String temp = "";
                            // Expected layout is
                            // prefix?gpsnum&planname&planstrpoint&creatOn&carId&pointaddr&planid.
                            // For "kwt:planmap1?12345678901234&P1&A&0&7&Road&99" the fields come
                            // out as 12345678901234, P1, A, 0, 7, Road and 99.
                            int index = urldecode.indexOf("?");
                            int toindex = urldecode.indexOf("&");
                            temp = urldecode;
                            String gpsnum = temp.substring(index + 1, toindex);
                            // Device ids shorter than 14 characters are rejected with a toast and
                            // a false return.
                            if (gpsnum.length() < 14) {
                                Toast.makeText(getApplicationContext(),
                                        "仅支持14位设备号！", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            String planname = "";
                            String planstrpoint = "";
                            String creatOn = "";
                            String carId = "";
                            String pointaddr = "";
                            String planid = "";
                            String temp1 = urldecode.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            // An empty field between two adjacent '&' gives indexOf 0, so the
                            // field stays "" and the cursor skips one character. A missing '&'
                            // gives -1, substring(0, -1) throws, and the outer catch shows the
                            // error toast.
                            if (toindex != 0)
                                planname = temp1.substring(0, toindex);
                            temp1 = temp1.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            if (toindex != 0)
                                planstrpoint = temp1.substring(0, toindex);
                            temp1 = temp1.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            if (toindex != 0) {
                                creatOn = temp1.substring(0, toindex);
                                // Any creatOn other than "0" is read as Unix seconds and
                                // multiplied by 1000 for SimpleDateFormat in the device time zone,
                                // so "60" becomes 60000 ms. Non-numeric text throws here and
                                // reaches the outer catch.
                                if (!creatOn.equalsIgnoreCase("0")) {
                                    SimpleDateFormat fm = new SimpleDateFormat(
                                            "yy-MM-dd HH:mm:ss");
                                    long time = Long.parseLong(creatOn) * 1000L;
                                    creatOn = fm.format(time);
                                }
                            }
                            temp1 = temp1.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            if (toindex != 0)
                                carId = temp1.substring(0, toindex);
                            temp1 = temp1.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            if (toindex != 0)
                                pointaddr = temp1.substring(0, toindex);

                            // The cut is skipped when the '&' after pointaddr is the last
                            // character, so planid then gets that remaining text unchanged.
                            if (toindex != temp1.length() - 1) {
                                temp1 = temp1.substring(toindex + 1);
                            }
                            planid = temp1;
                            // The spinner is dismissed before Route starts, because onResume only
                            // runs once the user comes back.
                            if (pdialog != null) {
                                pdialog.cancel();
                                pdialog.dismiss();
                                pdialog = null;
                            }

                            Intent rout = new Intent(WebPages.this, Route.class);
                            rout.putExtra("gpsnum", gpsnum);
                            rout.putExtra("planname", planname);
                            rout.putExtra("planstrpoint", planstrpoint);
                            rout.putExtra("creatOn", creatOn);
                            rout.putExtra("pointaddr", pointaddr);
                            rout.putExtra("isdanwei", 1);
                            rout.putExtra("carId", carId);
                            rout.putExtra("planid", planid);
                            WebPages.this.startActivity(rout);
                        } else {
                            // Same parsing without carId, with layout
                            // prefix?gpsnum&planname&planstrpoint&creatOn&pointaddr&planid.
                            showProDialog("即将转到计划跟踪页面...");
                            String urldecode = "";
                            try {
                                urldecode = java.net.URLDecoder.decode(url,
                                        "gb2312");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            System.out.println("计划url:" + urldecode);

                            String temp = "";
                            int index = urldecode.indexOf("?");
                            int toindex = urldecode.indexOf("&");
                            temp = urldecode;
                            String gpsnum = temp.substring(index + 1, toindex);
                            if (gpsnum.length() < 14) {
                                Toast.makeText(getApplicationContext(),
                                        "仅支持14位设备号！", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            String planname = "";
                            String planstrpoint = "";
                            String creatOn = "";
                            String pointaddr = "";
                            String planid = "";
                            String temp1 = urldecode.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            if (toindex != 0)
                                planname = temp1.substring(0, toindex);
                            temp1 = temp1.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            if (toindex != 0)
                                planstrpoint = temp1.substring(0, toindex);
                            temp1 = temp1.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            if (toindex != 0) {
                                creatOn = temp1.substring(0, toindex);
                                if (!creatOn.equalsIgnoreCase("0")) {
                                    // Unlike the vehicle branch, an unparsable creatOn here keeps
                                    // its raw text instead of aborting the navigation.
                                    try {
                                        SimpleDateFormat fm = new SimpleDateFormat(
                                                "yy-MM-dd HH:mm:ss");
                                        long time = Long.parseLong(creatOn)
                                                * 1000L;
                                        creatOn = fm.format(time);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        creatOn = temp1.substring(0, toindex);
                                    }
                                }
                            }
                            temp1 = temp1.substring(toindex + 1);
                            toindex = temp1.indexOf("&");
                            if (toindex != 0)
                                pointaddr = temp1.substring(0, toindex);

                            if (toindex != temp1.length() - 1) {
                                temp1 = temp1.substring(toindex + 1);
                            }
                            planid = temp1;
                            if (pdialog != null) {
                                pdialog.cancel();
                                pdialog.dismiss();
                                pdialog = null;
                            }

                                Intent rout = new Intent(WebPages.this, Route.class);
                                rout.putExtra("gpsnum", gpsnum);
                                rout.putExtra("planname", planname);
                                rout.putExtra("planstrpoint", planstrpoint);
                                rout.putExtra("creatOn", creatOn);
                                rout.putExtra("pointaddr", pointaddr);
                                // isdanwei 0 marks plan tracking, and no carId extra is sent.
                                rout.putExtra("isdanwei", 0);
                                rout.putExtra("planid", planid);
                                WebPages.this.startActivity(rout);

                        }
                    } else if (url.startsWith("kwt:upload")) {
                        // Item 0 opens the file picker and item 1 opens the camera. Both pass
                        // webupload 1 and request code 0, so the result reaches onActivityResult
                        // above.
                        new AlertDialog.Builder(WebPages.this)
                                .setTitle("")
                                .setItems(
                                        new String[]{"本地文件上传", "拍照上传"},
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                if (which == 0) {
                                                    Intent intent = new Intent(WebPages.this,
                                                            frm_openfile.class);
                                                    intent.putExtra("webupload", 1);
                                                    startActivityForResult(intent,
                                                            0);
                                                } else {
                                                    Intent intent = new Intent(
                                                            WebPages.this,
                                                            CamActivity.class);
                                                    intent.putExtra("webupload", 1);
                                                    startActivityForResult(intent,
                                                            0);
                                                }
                                            }
                                        })
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                dialog.cancel();
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    } else if (url.startsWith("kwt:singlekd")) {
                        // Layout is prefix?name&lat&lng&address.
                        // "kwt:singlekd?Hall&30.5&114.3&Main St" gives name Hall, lat 30.5, lng
                        // 114.3 and address Main St, the address being everything after the third
                        // '&'.
                        showProDialog("即将转到考点地图界面...");
                        String urldecode = "";
                        try {
                            urldecode = java.net.URLDecoder.decode(url,
                                    "gb2312");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        System.out.println("考点url:" + urldecode);

                        String kdname = "";
                        String kdlat = "";
                        String kdlng = "";
                        String kdaddress = "";
                        int index = urldecode.indexOf("?");
                        int toindex = urldecode.indexOf("&");
                        String temp = urldecode;
                        kdname = temp.substring(index + 1, toindex);
                        temp = urldecode.substring(toindex + 1);
                        toindex = temp.indexOf("&");
                        if (toindex != 0)
                            kdlat = temp.substring(0, toindex);
                        temp = temp.substring(toindex + 1);
                        toindex = temp.indexOf("&");
                        kdlng = temp.substring(0, toindex);
                        temp = temp.substring(toindex + 1);
                        kdaddress = temp;
                        if (pdialog != null) {
                            pdialog.cancel();
                            pdialog.dismiss();
                            pdialog = null;
                        }
                        // The map opens only when name, latitude and longitude are all non-empty.
                        // Double.valueOf throws on non-numeric text, which the outer catch turns
                        // into the error toast.
                        if (!kdname.equalsIgnoreCase("")
                                && !kdlat.equalsIgnoreCase("")
                                && !kdlng.equalsIgnoreCase("")) {
                            Intent it = new Intent(WebPages.this,
                                    NowLocation.class);
                            it.putExtra("ismylocation", 1);
                            it.putExtra("lat", Double.valueOf(kdlat));
                            it.putExtra("lng", Double.valueOf(kdlng));
                            it.putExtra("Name", kdname);
                            it.putExtra("Address", kdaddress);
                            WebPages.this.startActivity(it);
                        }
                    } else if (url.startsWith("kwt:groupkd")) {
                        String urldecode = "";
                        try {
                            urldecode = java.net.URLDecoder.decode(url,
                                    "gb2312");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        System.out.println("考点url:" + urldecode);
                        // Everything after '?' becomes the area id. With no '?', indexOf gives -1
                        // and the whole decoded URL is used.
                        int index = urldecode.indexOf("?");
                        String id = urldecode.substring(index + 1);
                        Intent it = new Intent(WebPages.this,
                                KaoshiPlace.class);
                        it.putExtra("areaid", id);
                        WebPages.this.startActivity(it);
                    } else {
                        // Ordinary links load in this same WebView instead of leaving the app.
                        view.loadUrl(url);
                        System.out.println("加载：" + url);
                    }
                } catch (Exception e) {
                    // Any parse or launch failure shows a toast, clears the spinner and returns
                    // false, so the WebView tries the raw URL.
                    e.printStackTrace();
                    Toast.makeText(WebPages.this, "处理url出错", Toast.LENGTH_SHORT)
                            .show();
                    if (pdialog != null) {
                        pdialog.cancel();
                        pdialog.dismiss();
                        pdialog = null;
                    }
                    return false;
                }

                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page, including later navigations, so getfromAndroid
                // is called on each page while the extra is non-empty.
                if (getfilepath != null && !getfilepath.equalsIgnoreCase("")) {
                    view.loadUrl("javascript:getfromAndroid('" + jsString(getfilepath)
                            + "')");
                }
            }



            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Shows the WebView error code and description as a long toast.
                Toast.makeText(WebPages.this, errorCode + "/" + description,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Blocking GET with a new client; the body is read as GB2312 and its lines are joined with the
     * line breaks dropped. Any exception is logged and null is returned.
     */
    public String getData(String url) {
        String result = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(request);
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    httpResponse.getEntity().getContent(), "gb2312"));
            StringBuffer sb = new StringBuffer("");
            String contentLine = "";
            while ((contentLine = br.readLine()) != null) {
                sb.append(contentLine);
            }
            br.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.e("Error", e.toString());

        }
        return result;
    }

    public void deleteCache() {
        // Context.deleteDatabase removes the app's database of that name if present; a missing
        // file just returns false, which is ignored here.
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
    }

    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public void showProDialog(final String mes) {
        // runOnUiThread runs at once when called on the UI thread and posts otherwise. A new
        // dialog replaces the pdialog reference without dismissing an earlier one.
        runOnUiThread(new Runnable() {
            public void run() {
                pdialog = new ProgressDialog(WebPages.this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setTitle("");
                pdialog.setMessage(mes);
                pdialog.setIndeterminate(false);
                pdialog.setCancelable(true);
                pdialog.show();
            }
        });
    }

    final class runJavaScript {
        public void runOnAndroidJavaScript(final String filepath) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    System.out.println("web文件上传：" + filepath);
                    String filepathl = filepath;
                    filepathl = filepathl.substring(filepathl.lastIndexOf('/') + 1);
                    wv.loadUrl("javascript:upload('" + jsString(filepathl) + "','"
                            + jsString(filepath) + "')");
                }
            });

        }
    }
}
