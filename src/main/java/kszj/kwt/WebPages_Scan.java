/*
 * Shows a web page in a WebView with its own title bar: the page title is copied into a TextView,
 * and the finish button closes the activity. The back button and the Back key first ask the page,
 * through IsActionBack(), whether it handles back itself before falling back to WebView history.
 * Stored session cookies are copied into the WebView before the intent's URL loads, and every link
 * opens in the same WebView.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebPages_Scan extends MyActivity {
	private Handler mHandler = new Handler();
	private WebView wv;
	private ProgressDialog pdialog;

	private String cookie = null;
	final Activity context = this;
	private Button finishbt;
	private TextView pagetitle;

	@Override
	protected void onResume() {
		super.onResume();

		if (this.pdialog != null) {
			this.pdialog.cancel();
			this.pdialog.dismiss();
			this.pdialog = null;
		}
	}

	public void gobackAction() {
	}

	@Override
	// 设置回退
	// 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed; isjsgoback decides whether the page, the history or finishing
		// handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 表示按返回键
			isjsgoback();
			return true; // 已处理

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// Both features are requested before setContentView; the platform title is hidden because
		// the layout supplies its own title view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webpage_scan);

		pagetitle = (TextView) findViewById(R.id.title);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isjsgoback();
			}
		});

		finishbt = (Button) findViewById(R.id.finishbt);
		finishbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebPages_Scan.this.finish();
			}
		});

		Intent it = this.getIntent();

		final String url = it.getStringExtra("url");

		wv = (WebView) this.findViewById(R.id.webkitWebView1);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.requestFocus();

		wv.getSettings().setDefaultTextEncodingName("gb2312");// 设置页面编码
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setBuiltInZoomControls(true);

		wv.getSettings().setSavePassword(false);

		// Activity和Webview根据加载程度决定进度条的进度大小
		// 当加载到100%的时候 进度条自动消失
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				context.setProgress(progress * 100);
			}
		});

		// 取得cookie
		List<Cookie> sessionCookie = KWTApp.cookies;
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		// 如果有同步cookie到webview
		if (sessionCookie != null) {
			// Each cookie is set separately as "name=value;" against the starting URL; sync
			// flushes them before the first load.
			String cookie = "";
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				cookie = KWTApp.cookies.get(i).getName()
						+ "=";
				cookie += KWTApp.cookies.get(i)
						.getValue() + ";";
				cookieManager.setCookie(url, cookie);
			}
			CookieSyncManager.getInstance().sync();
		} else {
			System.out.println("-------Cookie NONE---------");
		}

		wv.loadUrl(url);

		// A WebView keeps only one chrome client, so this one replaces the progress client set
		// above, and from here only titles are handled.
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.d("ANDROID_LAB", "TITLE=" + title);
				pagetitle.setText(title);
			}
		});

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {

				// On a certificate error the session key is set as a cookie for the starting URL
				// and the load is cancelled.
				CookieManager.getInstance().setCookie(url, Login.sessionKey);

				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					final String url) {

				// Every link is loaded inside this WebView, and true tells the WebView not to load
				// it again itself.
				view.loadUrl(url);

				return true;

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The finish button appears only once there is history to go back through; on the
				// first page Back already finishes.
				if (wv.canGoBack()) {
					finishbt.setVisibility(View.VISIBLE);
				} else {
					finishbt.setVisibility(View.GONE);
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebPages_Scan.this,
						errorCode + "/" + description, Toast.LENGTH_LONG)
						.show();
			}
		});

		// Runs IsActionBack() once against whatever document is current; the result is ignored.
		wv.evaluateJavascript("IsActionBack()", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				// 只调用一次，返回值不处理
			}
		});
	}

	public void isjsgoback() {
		// evaluateJavascript returns the result JSON-encoded, so a boolean true arrives as the
		// string "true" and the page's ActionBack() runs. "false", or "null" when the function is
		// missing, steps back through history, or clears caches and finishes when there is none.
		wv.evaluateJavascript("IsActionBack()", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				System.out.println("js返回值：" + value);
				if (value != null && value.length() > 0
						&& value.equalsIgnoreCase("true"))
					wv.loadUrl("javascript:ActionBack()");
				else {
					if (wv.canGoBack()) {
						wv.goBack(); // 后退
					} else {
						deleteCache();
						// 如果不做任何处理，点击系统“Back”键退出应用程序
						WebPages_Scan.this.finish();
					}
				}
			}
		});
	}

	/**
	 * Blocking GET read as GB2312 with line breaks dropped; returns null on any exception.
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
		context.deleteDatabase("webview.db");
		context.deleteDatabase("webviewCache.db");
	}

	public void showProDialog(final String mes) {
		// Builds the dialog on a new thread that gets its own Looper. Looper.loop() keeps that
		// thread processing the dialog's messages instead of returning.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(WebPages_Scan.this);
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
}
