/*
 * Shows the items of NewsList.source one per page in a ViewFlipper, moving between them by
 * horizontal fling or by the last and next buttons. Each page is built on demand: getNewFliperView
 * fills the title and info line from the item's map, and loadNewsBody fetches the body over HTTP
 * in an AsyncTask and renders it as HTML when the request returns. myHandler runs page creation on
 * the UI thread. Message 3 builds the first page and message 5 builds a page that gonext needs but
 * the flipper lacks; both then post 4, which preloads the following item. getnewsindex,
 * newsindexinit and flipperindex must stay in step with the flipper's children, or the child-count
 * checks build duplicate or missing pages.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.tools.MyScrollView;
import kszj.tools.NoScrollListview;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so that touches on the flipper itself feed the shared
 * gestureDetector.
 */
public class NewsFlipper extends MyActivity implements OnTouchListener {
	private ViewFlipper viewFlipper;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	/**
	 * Counter that goes up on each forward step and on each page prepended by goprevious, and down
	 * on each plain backward step; it is only logged.
	 */
	private int nownewsindex = 0;
	private int FP = LayoutParams.MATCH_PARENT;
	private ProgressDialog pdialog = null;
	/**
	 * Insert position for appended pages. Every addView, including the prepend in goprevious, is
	 * followed by an increment, so this stays equal to the child count and appends land at the
	 * end.
	 */
	private int flipperindex = 0;
	/**
	 * Source index of the earliest item the flipper holds, so flipper child i shows item
	 * newsindexinit + i.
	 */
	private int newsindexinit = 0;
	/**
	 * Source index of the item currently on screen.
	 */
	private int getnewsindex = 0;
	private LayoutParams params;
	private Context context;
	private Button lastbt, nextbt;
	private Thread getnewsbody;
	private TextView newscontent, newstime, newswriter, newssource;
	private ZoomControls zoomControls;
	/**
	 * Text size in sp applied by the zoom controls, stepped by 2 and held within 10 to 100.
	 */
	private float curfontsize = 14;
	private String newsbody, newsid;
	private String errormes = "";
	private TextView textView;
	public static final String USERFILE = "userinfomation";
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	/**
	 * Created with the activity on the UI thread, so every case runs there and may touch views.
	 * Posting a message instead of calling directly defers the work until the current callback has
	 * returned.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProDialog("正在获取新闻信息...");
				break;
			case 1:
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				break;
			case 2:
				// Only forwards to case 3 as a separate message.
				Message mes = new Message();
				mes.what = 3;
				myHandler.sendMessage(mes);
				break;
			case 3:
				// On the first call from onCreate the flipper is empty, so the appended page
				// becomes the one displayed.
				View view = getNewFliperView(getnewsindex);
				loadNewsBody(view, getnewsindex, flipperindex);
				viewFlipper.addView(view, flipperindex, params);
				flipperindex++;
				viewFlipper.setInAnimation(slideLeftIn);
				viewFlipper.setOutAnimation(slideLeftOut);
				viewFlipper.showNext();
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				Message mes3 = new Message();
				mes3.what = 4;
				myHandler.sendMessage(mes3);
				break;
			case 4:
				// Preloading stops at the last item, so the final page gets no empty neighbour,
				// and skips a page the flipper already holds.
				if (checkLoad(getnewsindex + 1)
						&& viewFlipper.getChildCount() < getnewsindex + 2 - newsindexinit) {
					View view4 = getNewFliperView(getnewsindex + 1);
					loadNewsBody(view4, getnewsindex + 1, flipperindex);
					viewFlipper.addView(view4, flipperindex, params);
					flipperindex++;
				}
				break;
			case 5:
				// Same as case 3, but leaves the progress dialog alone; gonext posts this when the
				// page it moves to is not yet in the flipper.
				View view2 = getNewFliperView(getnewsindex);
				loadNewsBody(view2, getnewsindex, flipperindex);
				viewFlipper.addView(view2, flipperindex, params);
				flipperindex++;
				viewFlipper.setInAnimation(slideLeftIn);
				viewFlipper.setOutAnimation(slideLeftOut);
				viewFlipper.showNext();
				Message mes2 = new Message();
				mes2.what = 4;
				myHandler.sendMessage(mes2);
				break;
			}
		}
	};
	private String texts[] = { "第一张", "第二张", "第三张", "第四张", "第五张", "第六张" };

	/**
	 * Only onFling acts; the other callbacks return false or defer to the default behaviour.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// A left swipe goes forward and a right swipe goes back. Example: x from 400 to 250 at
			// -800 px/s gives 150 > 120 and 800 > 200, so gonext runs. Shorter or slower moves do
			// nothing.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				gonext();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				goprevious();
			}
			return true;
		}
	}

	/**
	 * Set on each page's scroll view so that drags over the article text also reach the gesture
	 * detector.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};

	@Override
	public void onCreate() {
		// Must come before setContentView, which would otherwise make the window feature request
		// throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newsfilpper);
		context = this;
		params = new LayoutParams(FP, FP);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		viewFlipper = (ViewFlipper) this.findViewById(R.id.flipper);
		slideLeftIn = AnimationUtils
				.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		// The starting item comes from the launching intent, defaulting to the first item.
		newsindexinit = getIntent().getIntExtra("newsindex", 0);
		getnewsindex = newsindexinit;
		setTopMenu();
		viewFlipper.setOnTouchListener(this);
		// Long-clickable makes the flipper's own touch handling claim the down event even though
		// onDown returns false, so the move and up events still arrive and a fling can be
		// detected.
		viewFlipper.setLongClickable(true);
		lastbt = (Button) findViewById(R.id.lastbt);
		nextbt = (Button) findViewById(R.id.nextbt);
		lastbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goprevious();
			}
		});
		nextbt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gonext();
			}
		});
		// Last is disabled on the first item and next on the final item; a one-item list disables
		// both.
		if (getnewsindex == 0) {
			lastbt.setClickable(false);
			if (NewsList.source.size() == 1) {
				nextbt.setClickable(false);
			} else {
				nextbt.setClickable(true);
			}
		} else {
			lastbt.setClickable(true);
			if (getnewsindex == NewsList.source.size() - 1) {
				nextbt.setClickable(false);
			} else {
				nextbt.setClickable(true);
			}
		}

		zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curfontsize = curfontsize + 2;
				if (curfontsize > 100) {
					curfontsize = 100;
				}
				System.out.println("字体大小：" + curfontsize);
				// Only the page on screen is resized; pages built later start at the layout's own
				// size.
				TextView txt = (TextView) viewFlipper.getCurrentView()
						.findViewById(R.id.newscontent);
				txt.setTextSize(curfontsize);
				TextView text = (TextView) viewFlipper.getCurrentView()
						.findViewById(R.id.newsinfo);
				text.setTextSize(curfontsize);
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				curfontsize = curfontsize - 2;
				if (curfontsize < 10) {
					curfontsize = 10;
				}
				System.out.println("字体大小：" + curfontsize);
				TextView txt = (TextView) viewFlipper.getCurrentView()
						.findViewById(R.id.newscontent);
				txt.setTextSize(curfontsize);
				TextView text = (TextView) viewFlipper.getCurrentView()
						.findViewById(R.id.newsinfo);
				text.setTextSize(curfontsize);
			}
		});
		// Records the starting item's id, then posts message 3 so its page is built after onCreate
		// returns.
		setNewsid();
		Message ms = new Message();
		ms.what = 3;
		myHandler.sendMessage(ms);
	}

	/**
	 * Advances one item. Past the end it clamps, shows a toast and disables next. Example: start
	 * at item 2 with pages 2 and 3 built; moving to 3 tests 2 < 3 - 2 + 1, which is false, so the
	 * preloaded page is shown and case 4 preloads item 4.
	 */
	public void gonext() {
		getnewsindex++;
		lastbt.setClickable(true);
		if (getnewsindex > NewsList.source.size() - 1) {
			getnewsindex = NewsList.source.size() - 1;
			Toast.makeText(getApplicationContext(), "已经到最后一项！",
					Toast.LENGTH_SHORT).show();
			nextbt.setClickable(false);
		} else {
			nextbt.setClickable(true);
			if (getnewsindex != 0) {
				if (viewFlipper.getChildCount() < getnewsindex
						- newsindexinit + 1) {
					setNewsid();
					nownewsindex++;
					Message ms = new Message();
					ms.what = 5;
					myHandler.sendMessage(ms);
				} else {
					nownewsindex++;
					setNewsid();
					viewFlipper.setInAnimation(slideLeftIn);
					viewFlipper.setOutAnimation(slideLeftOut);
					viewFlipper.showNext();
					Message mes = new Message();
					mes.what = 4;
					myHandler.sendMessage(mes);
				}
			} else {
				// When the index is 0 after the increment, a page is built only if the flipper is
				// still empty.
				if (viewFlipper.getChildCount() == 0) {
					setNewsid();
					nownewsindex++;
					Message ms = new Message();
					ms.what = 5;
					myHandler.sendMessage(ms);
				}
			}
			System.out.println("当前索引下一个：" + nownewsindex);
		}
	}

	/**
	 * Steps back one item; at index 0 it clamps and disables the last button.
	 */
	public void goprevious() {
		getnewsindex--;
		nextbt.setClickable(true);
		if (getnewsindex < 0) {
			getnewsindex = 0;
			lastbt.setClickable(false);
		} else {
			lastbt.setClickable(true);
			// Going back past the first loaded item lowers newsindexinit so the child-count check
			// in gonext keeps counting from the earliest loaded item. The page is added in front,
			// so the flipper keeps the items in order.
			if (getnewsindex < newsindexinit) {
				newsindexinit = getnewsindex;
				setNewsid();
				nownewsindex++;
				View view = getNewFliperView(getnewsindex);
				loadNewsBody(view, getnewsindex, flipperindex);
				viewFlipper.addView(view, 0, params);
				flipperindex++;
				viewFlipper.setInAnimation(slideRightIn);
				viewFlipper.setOutAnimation(slideRightOut);
				viewFlipper.setDisplayedChild(0);
			} else {
				// The earlier item is already the child just before the current one, so
				// showPrevious reaches it.
				viewFlipper.setInAnimation(slideRightIn);
				viewFlipper.setOutAnimation(slideRightOut);
				viewFlipper.showPrevious();
				setNewsid();
				nownewsindex--;
			}
			System.out.println("当前索引上一个：" + nownewsindex);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Builds an adapter that binds each image resource id to R.id.img in the menuitem layout, one
	 * row per entry.
	 */
	private SimpleAdapter getMenuAdapter(int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < imageResourceArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.menuitem, new String[] { "img" },
				new int[] { R.id.img });
		return simperAdapter;
	}

	public void showProDialog(final String mes) {
		// Runs on the UI thread so callers on any thread can use it; the new dialog replaces
		// whatever pdialog held.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pdialog = new ProgressDialog(NewsFlipper.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog interrupts getnewsbody when that thread is set and
						// not already interrupted.
						if (getnewsbody != null
								&& !getnewsbody.isInterrupted()) {
							getnewsbody.interrupt();
						}
					}
				});
				pdialog.show();
			}
		});
	}

	/**
	 * Blocking network call, so it must run off the UI thread, as loadNewsBody does. Returns the
	 * result string on errorCode 0, a fixed failure message on a non-200 status or a nonzero
	 * errorCode, and an empty string after any exception.
	 */
	public String getNewsBody(final String newsid) {
		String newsbody = "";
		try {
			HttpPost httpPost = new HttpPost(Login.newurl
					+ "newscontent?newsid=" + newsid);
			HttpClient httpclient = AppList.getNewHttpClient();
			// The shared session cookies are copied into this client's store before the request,
			// so the call carries the logged-in session.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(
						KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// The body is read before the status is checked, so it is consumed on error responses
			// too.
			String responseText = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				System.out.println("新闻内容：" + status_code + "  " + responseText);
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(responseText);
				int error = jb.getInt("errorCode");
				String errormes = jb.getString("errorMessage");
				if (error == 0) {
					newsbody = jb.getString("result");
					return newsbody;
				} else {
					return "获取新闻失败";
				}
			} else {
				return "获取新闻失败";
			}

		} catch (Exception e) {
			System.out.println("getnewsbody error happened  ");
			// called from a background task, so the toast goes through the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "获取新闻信息失败！",
							Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		}
		return newsbody;
	}

	/**
	 * Requires a valid index into NewsList.source whose item has title, addUserName and adddate
	 * entries, since toString is called on each. The body text is filled in later by loadNewsBody.
	 */
	public View getNewFliperView(int index) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View flipperView = inflater.inflate(R.layout.newsinfo, null);
		TextView newsinfo = (TextView) flipperView.findViewById(R.id.newsinfo);
		newsinfo.setTextColor(Color.BLACK);
		String title = NewsList.source.get(index).get("title").toString();
		String writer = NewsList.source.get(index).get("addUserName")
				.toString();
		String pubdate = NewsList.source.get(index).get("adddate").toString();
		newsinfo.setText("时间：" + pubdate + "   作者：" + writer);

		TextView textView = (TextView) flipperView.findViewById(R.id.title);
		textView.setText(title);
		textView.setTextColor(Color.BLACK);

		MyScrollView scroll = (MyScrollView) flipperView
				.findViewById(R.id.newsscroll);
		scroll.setOnTouchListener(onTouchListener);
		// The scroll view gets the same detector so a fling over scrolling content still turns the
		// page.
		scroll.setGestureDetector(gestureDetector);
		System.out.println("获取view：" + newsinfo.getText().toString());
		return flipperView;
	}

	public void setTopMenu() {
		Button backbt = (Button) findViewById(R.id.back);
		backbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads the id of the current item; getnewsindex must lie within NewsList.source.
	 */
	public void setNewsid() {
		newsid = NewsList.source.get(getnewsindex).get("id").toString();
	}

	/**
	 * Returns null for an index past the end of the list, which makes loadNewsBody skip the
	 * request.
	 */
	public String getAddNewsid(int index) {
		String getid = null;
		int addindex = index;
		if (addindex > NewsList.source.size() - 1) {
			getid = null;
		} else {
			getid = NewsList.source.get(addindex).get("id").toString();
		}
		return getid;
	}

	/**
	 * Builds share text: the text, optionally a url, then a fixed suffix. A url shorter than two
	 * characters counts as none. When a url is given, "..." is always placed before it.
	 */
	public String cutStr(String str, String url) {
		String laststr = "(来自考试宝客户端的分享)";
		String temp;
		if (url == null || url.equalsIgnoreCase("") || url.length() < 2) {
			// Example with suffix length L and a 150-character text: keeps the first 137 - L
			// characters and adds "..." and the suffix, giving 140 characters.
			if (str.length() + laststr.length() > 137) {
				temp = str.substring(0, 137 - laststr.length()) + "..."
						+ laststr;
			} else {
				temp = str + laststr;
			}
		} else {
			// The url plus the suffix must fit within 137 characters, or the substring end goes
			// negative and throws.
			if (str.length() + url.length() + laststr.length() > 137) {
				temp = str.substring(0, 137 - url.length() - laststr.length())
						+ "..." + url + laststr;
			} else {
				temp = str + "..." + url + laststr;
			}
		}
		System.out.println(temp);
		return temp;
	}

	/**
	 * The page's views must come from getNewFliperView; the fetched body is written into that view
	 * when the task finishes.
	 */
	public void loadNewsBody(final View view, int index, final int size) {
		AsyncTask<String, Void, String> mytask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String addbody = "";
				int index = Integer.valueOf(params[0]);
				String addid = getAddNewsid(index);
				// An out-of-range or empty id leaves the body empty with no request made.
				if (addid != null && !addid.equalsIgnoreCase("")) {
					addbody = getNewsBody(addid);
				}
				return addbody;
			}

			// Runs on the UI thread, so it may update the page's views; the spinner is hidden and
			// the comment list removed once the body is shown.
			protected void onPostExecute(String result) {
				TextView tv = (TextView) view.findViewById(R.id.newscontent);
				tv.setText(Html.fromHtml(result));
				tv.setTextColor(Color.BLACK);
				tv.setMovementMethod(LinkMovementMethod.getInstance()); // 设置超文本可响应点击事件
				ProgressBar probar = (ProgressBar) view
						.findViewById(R.id.probar);
				probar.setVisibility(View.INVISIBLE);
				NoScrollListview listview = (NoScrollListview) view
						.findViewById(R.id.newscommentlist);
				listview.setVisibility(View.GONE);
			}
		};
		// The index is passed as a string and parsed back in doInBackground.
		mytask.execute(new String[] { index + "" });
	}

	/**
	 * True for any index up to the last item. Case 4 uses it so preloading stops at the end of the
	 * list.
	 */
	public boolean checkLoad(int index) {
		boolean check = true;
		if (index > NewsList.source.size() - 1) {
			check = false;
		}
		return check;
	}

	/**
	 * Blocking network call that turns each comment object into a map keyed by its JSON field
	 * names. A non-200 status, a nonzero errorCode or an empty result gives an empty list.
	 */
	public ArrayList<HashMap<String, Object>> getCommentList(String newsid) {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		try {
			HttpPost httpPost = new HttpPost(Login.newurl
					+ "newscommentlist?newsid=" + newsid);
			HttpClient httpclient = AppList.getNewHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(
						KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String responseText = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				System.out.println("新闻评论列表re：" + status_code + "  "
						+ responseText);
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(responseText);
				int error = jb.getInt("errorCode");
				if (error == 0) {
					// An empty array sent as "[]" is skipped before it is parsed.
					if (!jb.getString("result").equalsIgnoreCase("[]")) {
						jArr = jb.getJSONArray("result");
						if (!jArr.toString().equalsIgnoreCase("[]")
								&& jArr != null && jArr.length() > 0) {
							for (int i = 0; i < jArr.length(); i++) {
								HashMap<String, Object> exam = new HashMap<String, Object>();
								JSONObject jObj = jArr.getJSONObject(i);
								// A missing field throws inside the loop; the catch then returns
								// only the comments already added.
								exam.put("id", jObj.getInt("id"));
								exam.put("newsid", jObj.getInt("newsid"));
								exam.put("parentid", jObj.getInt("parentid"));
								exam.put("adddate", jObj.getString("adddate"));
								exam.put("content",
										jObj.getString("content"));
								exam.put("addUserName",
										jObj.getString("addUserName"));
								newslist.add(exam);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			System.out.println("get newscommentList error happened  ");
			e.printStackTrace();
		}
		return newslist;
	}

}
