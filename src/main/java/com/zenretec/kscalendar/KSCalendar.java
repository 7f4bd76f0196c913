/*
 * Shows a month calendar whose marked days and day lists come from a web service, either exams or
 * personal plan entries depending on the "tag" intent extra. onCreate builds the whole view tree
 * in code, and each onResume calls asyncGetKsCalendar for the shown year and month. That task
 * fetches the marked day numbers through getKSCalendar into the static kaoshidata, rebuilds the
 * three month grids in the ViewFlipper with CreateGirdView, and then calls showMes, which fetches
 * one day's items through getKSList into the list below the grid. Swipes and the arrow buttons
 * change iMonthViewCurrentMonth/iMonthViewCurrentYear and restart that chain. A spinner from
 * showProDialog runs on its own looper thread and is closed through the shared pdialog field by
 * whichever step finishes.
 */
package com.zenretec.kscalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kszj.kwt.AppList;
import kszj.kwt.KWTApp;
import kszj.kwt.Login;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so that all three month grids can send their touches to one gesture
 * detector, which turns flings into month changes and taps into day selection.
 */
public class KSCalendar extends MyActivity implements OnTouchListener {

	private ProgressDialog pdialog;
	private RelativeLayout mainLayout;
	/**
	 * Created at the end of onCreate; onTouch passes every grid touch to it, so it must exist
	 * before the grids receive input.
	 */
	GestureDetector mGesture = null;
	/**
	 * Filled by the background fetch methods when a request fails or returns no data;
	 * asyncGetKsCalendar shows it as a toast when no day list arrives.
	 */
	private String errormes="";
	/**
	 * Read from the "tag" intent extra, default 0; it picks the title text, the add button's
	 * visibility, both request endpoints and the field names used for list rows.
	 */
	private int tag=0;//标记 0 是考试日历  1是计划安排
	/**
	 * Swipe limits in pixels: the horizontal travel must exceed 120 and the vertical drift must
	 * stay within 250.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Minimum horizontal fling speed, in pixels per second, for a swipe to change the month.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Stays -1 until the user taps a day; after that, each month reload lists that day number,
	 * capped to the month's length, instead of today.
	 */
	private int selectedday=-1;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including the first start, so the marks and the
		// day list are fetched again each time.
		this.asyncGetKsCalendar(this.iMonthViewCurrentYear, this.iMonthViewCurrentMonth) ;
	}
	
	private static final int TAG_KS=0;
	private static final int TAG_RC=1;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The result is the detector's: onFling returns true only for an accepted swipe, and
		// onSingleTapUp always returns false.
		return mGesture.onTouchEvent(event);
	}

	
	@Override
	public void onCreate() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		tag=getIntent().getIntExtra("tag", 0);
		setContentView(generateContentView());
		
		UpdateStartDateForMonth();

		// Every slide animation shares animationListener, whose onAnimationEnd rebuilds the month
		// grids after a flip.
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		slideLeftIn.setAnimationListener (animationListener);
		slideLeftOut.setAnimationListener (animationListener);
		slideRightIn.setAnimationListener (animationListener);
		slideRightOut.setAnimationListener (animationListener);
		
		mGesture = new GestureDetector(this, new GestureListener());
	}
	
	
	
	/**
	 * View ids used only for the RelativeLayout BELOW rules. The stack runs title (44), arrow row
	 * (77), weekday header (66), flipper (55), a one-pixel divider (1111), the selected-day
	 * heading (99), then the list (1010). The three month grids also reuse id 55.
	 */
	private static final int calLayoutID = 55;
    private static final int caltitleLayoutID = 66; 
    private static final int titleLayoutID = 77; 
    private static final int mainLayoutID = 88; 
    private static final int selectLayoutID = 99; 
    private static final int listviewLayoutID = 1010; 
    private static final int geliLayoutID = 1111; 
	private ViewFlipper viewFlipper;
	private ListView mylistview;
	private TextView mytextview;
	private  GridView gView1;
	private  GridView gView2;
	private  GridView gView3;
	private  GridView title_gView;
	private Animation slideLeftIn,slideLeftOut,slideRightIn,slideRightOut;
	/**
	 * gAdapter1 and gAdapter3 back the previous and next month grids; only gAdapter, for the shown
	 * month, receives the marked days.
	 */
	private CalendarGridViewAdapter gAdapter1;
	private CalendarGridViewAdapter gAdapter;
	private CalendarGridViewAdapter gAdapter3;
	
	/**
	 * Builds the screen in code. It seeds the shown month and year from the current time, then
	 * adds each section to one RelativeLayout, each placed below the previous one by id.
	 */
	private View generateContentView() {
		Calendar c =Calendar.getInstance();
		iMonthViewCurrentMonth = c.get(Calendar.MONTH);
		iMonthViewCurrentYear = c.get(Calendar.YEAR);
		// 月视图容器
		viewFlipper = new ViewFlipper(this);
		viewFlipper.setId(calLayoutID);
		
		
		
		mainLayout=new RelativeLayout(this);
        RelativeLayout.LayoutParams params_main=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mainLayout.setLayoutParams(params_main);
        mainLayout.setId(mainLayoutID);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundResource(R.drawable.bg);
        
		// The inflated title bar gets id 44 further down, so that the arrow row can be placed
		// below it.
		View title=this.getLayoutInflater().inflate(R.layout.calendartitlelayout, null);
		//计划管理的自定义标题头
		Button back=(Button)title.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				KSCalendar.this.finish();
			}
			
		});
		title.setId(44);
		Button add=(Button)title.findViewById(R.id.add);
		// Opens PersonPlanSettings with "add" set to 1 and a blank entry: Id "0", empty texts, all
		// flags "false", and a time span from 00:00 to 23:59 today.
		add.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date now=new Date();
				HashMap<String,Object> exam=new HashMap<String,Object>();
				exam.put("Id","0");
				exam.put("Subject","");
				exam.put("Location", "");
				exam.put("Description", "");
				exam.put("StartTime", new SimpleDateFormat("yyyy-MM-dd 00:00").format(now));
				exam.put("EndTime","" +new SimpleDateFormat("yyyy-MM-dd 23:59").format(now));
				exam.put("IsAllDayEvent", "false");
				exam.put("IsSmsNotice", "false");
				exam.put("smsSendTime","");
				exam.put("smsMobile","");
				exam.put("IsLoop", "false");
				exam.put("DatePartUnit", "0");
				exam.put("SmsHours", "0");
				Intent it=new Intent(KSCalendar.this,PersonPlanSettings.class);
				it.putExtra("info", exam);
				it.putExtra("add", 1);
				KSCalendar.this.startActivity(it);
			}
			
		});
		
		TextView titlename=(TextView)title.findViewById(R.id.title);
		// Exam mode hides the add button with INVISIBLE rather than GONE, so the title bar keeps
		// its layout.
		if(tag==0){
			titlename.setText("考试日历");
			add.setVisibility(View.INVISIBLE);
		}
		else{
			titlename.setText("计划安排");
			add.setVisibility(View.VISIBLE);
		}
		mainLayout.addView(title);
		
		// 定义上方的控制钮
		LinearLayout layTopControls = createLayout(LinearLayout.HORIZONTAL);
		generateTopButtons(layTopControls);
		
		RelativeLayout.LayoutParams params_title=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params_title.topMargin=5;
        params_title.addRule(RelativeLayout.BELOW,44);
        layTopControls.setId(titleLayoutID);
        mainLayout.addView(layTopControls,params_title);
        
		
		//日历标题
        calStartDate = getCalendarStartDate();
		setTitleGirdView();
		RelativeLayout.LayoutParams params_cal_title=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params_cal_title.addRule(RelativeLayout.BELOW,titleLayoutID);
        mainLayout.addView(title_gView,params_cal_title);
        
        //日历
        CreateGirdView();
        RelativeLayout.LayoutParams params_cal=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // caltitleLayoutID is the weekday header's id, set in setTitleGirdView.
        params_cal.addRule(RelativeLayout.BELOW,caltitleLayoutID);
        mainLayout.addView(viewFlipper,params_cal);		
		
        
        //考级时间
        LinearLayout br=new LinearLayout(this);
        br.setId(geliLayoutID);
        // A full-width view one pixel high, painted with the calendar background colour, serves as
        // a divider line.
        RelativeLayout.LayoutParams params_br=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
        params_br.addRule(RelativeLayout.BELOW,calLayoutID);
        br.setBackgroundColor(getResources().getColor(R.color.calendar_background));
        mainLayout.addView(br,params_br);
	

        mytextview=new TextView(this);
        mytextview.setId(selectLayoutID);
        RelativeLayout.LayoutParams params_slecttext=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params_slecttext.addRule(RelativeLayout.BELOW,geliLayoutID);
        mytextview.setGravity(Gravity.CENTER_HORIZONTAL);
        mytextview.setTextSize(18);
        mainLayout.addView(mytextview,params_slecttext);
        
        mylistview=new ListView(this);
        // A cache colour hint of 0 is transparent, so the activity background stays visible while
        // the list scrolls.
        mylistview.setCacheColorHint(0);
        mylistview.setId(listviewLayoutID);
        RelativeLayout.LayoutParams params_listview=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params_listview.addRule(RelativeLayout.BELOW,selectLayoutID);
        params_listview.setMargins(10,2,10,2);
        mainLayout.addView(mylistview,params_listview);
        
		return mainLayout;
	}

	/**
	 * Creates a full-width, wrap-height LinearLayout with a 10-pixel top margin in the given
	 * orientation.
	 */
	private LinearLayout createLayout(int iOrientation) {
		LinearLayout lay = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = 10;
		lay.setLayoutParams(params);
		lay.setOrientation(iOrientation);
		lay.setGravity(Gravity.LEFT);
		return lay;
	}
	
	

	private Button btnToday = null;
	private Button btnpre = null;
	private Button btnnext = null;
	private int iMonthViewCurrentMonth = 0;
	private int iMonthViewCurrentYear = 0;
	/**
	 * Used by UpdateStartDateForMonth and getCalendarStartDate to decide which weekday a week
	 * starts on.
	 */
	private int iFirstDayOfWeek =  Calendar.MONDAY; 

	/**
	 * Builds the row of previous arrow, month label and next arrow. All three share one
	 * LayoutParams with a 20-pixel left margin. The month label also serves as a "jump to this
	 * month" button through setToDayViewItem.
	 */
	private void generateTopButtons(LinearLayout layTopControls) {
		btnToday = new Button(this);
		btnpre=new Button(this);
		btnnext=new Button(this);
		btnpre.setBackgroundResource(R.drawable.calendar_last);
		btnnext.setBackgroundResource(R.drawable.calendar_next);
		btnpre.setGravity(Gravity.CENTER_VERTICAL);
		btnnext.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		LayoutParams.WRAP_CONTENT);
		lp.leftMargin=20;
		btnToday.setLayoutParams(lp);
		btnToday.setTextSize(25);
		// Resource 0 clears the default button background, so the month text looks like a plain
		// label.
		btnToday.setBackgroundResource(0);
		btnToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setToDayViewItem();
			}
		});
		
		
		btnpre.setLayoutParams(lp);
		btnpre.setTextSize(25);
		btnnext.setLayoutParams(lp);
		btnnext.setTextSize(25);
		
		btnpre.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The same steps as a rightward fling: slide the flipper, then step the month back
				// and refetch it.
				viewFlipper.setInAnimation(slideRightIn);
				viewFlipper.setOutAnimation(slideRightOut);
				viewFlipper.showPrevious();
				setPrevViewItem();
			}
			
		});
		btnnext.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				viewFlipper.setInAnimation(slideLeftIn);
				viewFlipper.setOutAnimation(slideLeftOut);
				viewFlipper.showNext();
				setNextViewItem();
			}
			
		});
		layTopControls.setGravity(Gravity.CENTER_HORIZONTAL);
		layTopControls.addView(btnpre);
		layTopControls.addView(btnToday);
		layTopControls.addView(btnnext);
	}
	
	/**
	 * Builds the fixed weekday header row from TitleGridAdapter, with no spacing between cells,
	 * and gives it the id that the month flipper is placed below.
	 */
	private void setTitleGirdView() {
		title_gView = setGirdView();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		title_gView.setLayoutParams(params);
		title_gView.setVerticalSpacing(0);
		title_gView.setHorizontalSpacing(0);
		TitleGridAdapter titleAdapter = new TitleGridAdapter(this);
		title_gView.setAdapter(titleAdapter);
		title_gView.setId(caltitleLayoutID);

	}

	/**
	 * Day numbers to mark in the shown month. asyncGetKsCalendar's onPostExecute writes it, using
	 * an empty list on failure, and CreateGirdView reads it. It stays null until the first fetch
	 * completes.
	 */
	public static List<Integer> kaoshidata;
	private Context mContext = this;
	/**
	 * Rebuilds all three month grids from calStartDate on every call, and the old grids are
	 * discarded. They are added in the order current, next, previous. Clearing the flipper resets
	 * it to its first child, so the current month shows, showNext reaches the next month, and
	 * showPrevious wraps around to the previous one.
	 */
	private void CreateGirdView() {
		System.out.println("更新视图");
		Calendar tempSelected1 = Calendar.getInstance();
		Calendar tempSelected2 = Calendar.getInstance();
		Calendar tempSelected3 = Calendar.getInstance();
        // Each grid works on its own copy, so the month shifts below never move calStartDate
        // itself.
        tempSelected1.setTime(calStartDate.getTime());
        tempSelected2.setTime(calStartDate.getTime());
        tempSelected3.setTime(calStartDate.getTime());
        

		
		// 生成第一个月的视图
        gView1 = new CalendarGridView(mContext);
		tempSelected1.add(Calendar.MONTH, -1);
		gAdapter1 = new CalendarGridViewAdapter(this, tempSelected1);
		gView1.setAdapter(gAdapter1);
		gView1.setId(calLayoutID);

		// 生成第二个月的视图
		gView2 = new CalendarGridView(mContext);
		gAdapter  = new CalendarGridViewAdapter(this, tempSelected2);
		// Only the middle grid receives the marked days and the 0-based month index.
		gAdapter.setSource(kaoshidata,iMonthViewCurrentMonth);
		gView2.setAdapter(gAdapter);
		gView2.setId(calLayoutID);

		// 生成第三个月的视图
		gView3 = new CalendarGridView(mContext);
		tempSelected3.add(Calendar.MONTH, 1);
		gAdapter3  = new CalendarGridViewAdapter(this, tempSelected3);
		gView3.setAdapter(gAdapter3);
		gView3.setId(calLayoutID);
	
		
		//为月视图设置监听器
		gView2.setOnTouchListener  (this);
		gView1.setOnTouchListener  (this);
		gView3.setOnTouchListener  (this);
		
		// The grids are recreated each time, so the old children have to go before the new ones
		// are added.
		if (viewFlipper.getChildCount () != 0) {
			viewFlipper.removeAllViews ();
		}
		viewFlipper.addView(gView2);
		viewFlipper.addView(gView3);
		viewFlipper.addView(gView1);
		
		
		// Calendar months are 0-based, hence the +1 before padding to two digits for the label.
		String s = calStartDate.get(Calendar.YEAR) + "-"
		+ NumberHelper.LeftPad_Tow_Zero (calStartDate.get(Calendar.MONTH) + 1);

		btnToday.setText (s);
	}
	private Calendar calStartDate = Calendar.getInstance();
	private Calendar calSelected = Calendar.getInstance();
	private Calendar calToday = Calendar.getInstance();
	/**
	 * Turns horizontal flings on a month grid into month changes and single taps into the
	 * selection of a day.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener { 
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{ 
			
			boolean bResult = false;
			try{
				// Drifting more than 250 pixels vertically cancels the swipe. For example, a drag
				// from x=400 to x=250 (150 pixels) at velocityX -600 passes both limits and moves
				// to the next month; a drag of the same size to the right moves back.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) 
					return bResult;
				
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&  Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					viewFlipper.setInAnimation(slideLeftIn);
					viewFlipper.setOutAnimation(slideLeftOut);
					viewFlipper.showNext();
					setNextViewItem();
					bResult = true;
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&  Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					viewFlipper.setInAnimation(slideRightIn);
					viewFlipper.setOutAnimation(slideRightOut);
					viewFlipper.showPrevious();
					setPrevViewItem();
					bResult = true;
					}
				}
			catch(Exception ex){
			}
			return bResult; 
		} 
		/**
		 * Maps the tap point to a cell index in gView2, the current month's grid. It then looks up
		 * the cell layout with id pos+5000 and its text view with id 50000+pos. The text view's
		 * tag holds the day number, and -1 means the cell does not open a day list.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) 
		{

			int pos = gView2.pointToPosition((int)e.getX(),(int)e.getY());
			LinearLayout txtDay = (LinearLayout)gView2.findViewById(pos + 5000);
			if ( txtDay != null){
				TextView postext=(TextView)txtDay.findViewById(50000+pos);
				if(txtDay.getTag() != null && postext!=null)
				{
					int day=(Integer)postext.getTag();
					if(day!=-1){
						selectedday=day;
						showMes(day);
					}
				}
			}
			Log.i("TEST", "onSingleTapUp -  pos=" + pos);
			return false;
		}

	}
	
	/**
	 * Creates a 7-column grid with one-pixel gaps over the calendar background colour. Left
	 * padding takes half of the width left over after seven equal columns: a 480-pixel display
	 * gives 68-pixel columns, 476 pixels used, 4 left over, so 2 pixels of padding.
	 */
	private GridView setGirdView() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		GridView gridView = new GridView(this);

		gridView.setLayoutParams(params);
		gridView.setNumColumns(7);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setBackgroundColor(getResources().getColor(R.color.calendar_background));
		
	    WindowManager windowManager = this.getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
	    int iItemWidth = display.getWidth() / 7;
	    
	    int ilr = display.getWidth() - iItemWidth * 7;
	    int left=ilr/2;
	    
		gridView.setPadding(left, 0, 0, 0);

		return gridView;
	}
	/**
	 * Steps back one month and refetches. Month index 0 wraps to 11 of the year before, so January
	 * of year Y becomes December of Y-1.
	 */
	private void setPrevViewItem() {
		iMonthViewCurrentMonth--;
		if (iMonthViewCurrentMonth == -1) {
			iMonthViewCurrentMonth = 11;
			iMonthViewCurrentYear--;
		}
		this.asyncGetKsCalendar(this.iMonthViewCurrentYear, this.iMonthViewCurrentMonth) ;
	}

    /**
     * Points both calSelected and calStartDate at the current time and sets the shown month and
     * year to today's, then refetches. selectedday is kept, so the list still shows the last
     * tapped day number.
     */
    private void setToDayViewItem() {
    	calSelected.setTimeInMillis(calToday.getTimeInMillis());
    	calSelected.setFirstDayOfWeek(iFirstDayOfWeek);
    	calStartDate.setTimeInMillis(calToday.getTimeInMillis());
    	calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
    	iMonthViewCurrentMonth = calToday.get(Calendar.MONTH);
    	iMonthViewCurrentYear = calToday.get(Calendar.YEAR);
    	this.asyncGetKsCalendar(this.iMonthViewCurrentYear, this.iMonthViewCurrentMonth);
    }

	/**
	 * Steps forward one month and refetches. Month index 11 wraps to 0 of the next year.
	 */
	private void setNextViewItem() {
		iMonthViewCurrentMonth++;
		if (iMonthViewCurrentMonth == 12) {
			iMonthViewCurrentMonth = 0;
			iMonthViewCurrentYear++;
		} 
		
		this.asyncGetKsCalendar(this.iMonthViewCurrentYear, this.iMonthViewCurrentMonth) ;
	}

	/**
	 * Moves calStartDate to the 1st of its month, then back to the start of that week. With Monday
	 * as the first day, a 1st that falls on Wednesday (DAY_OF_WEEK 4) gives 4-2=2 days back, and a
	 * Sunday (1) gives -1, which becomes 6 days back. Once asyncGetKsCalendar completes, it resets
	 * calStartDate to the 1st of the shown month.
	 */
	private void UpdateStartDateForMonth() {

		calStartDate.set(Calendar.DATE, 1);
		iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		iMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
		String s = calStartDate.get(Calendar.YEAR) + "-" + NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH)+1);

		btnToday.setText(s);
		int iDay = 0;
		int iStartDay = iFirstDayOfWeek;
		if (iStartDay == Calendar.MONDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (iDay < 0)
				iDay = 6;
		}
		if (iStartDay == Calendar.SUNDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			if (iDay < 0)
				iDay = 6;
		}
		calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);

	}

	/**
	 * Refreshes calToday to now, then sets calStartDate to calSelected's time, or to now when
	 * calSelected holds epoch zero. The same Calendar object is returned.
	 */
	private Calendar getCalendarStartDate() {
		calToday.setTimeInMillis(System.currentTimeMillis());
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		if (calSelected.getTimeInMillis() == 0) {
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		} else {
			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}

		return calStartDate;
	}

	/**
	 * Each time one of the four slide animations ends, the grids are rebuilt from calStartDate. A
	 * flip sets both an in and an out animation, and each of them triggers this when it ends.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {

		}
		public void onAnimationRepeat(Animation animation) {

		}
		public void onAnimationEnd(Animation animation) {

			CreateGirdView();
		}
	};
	/**
	 * Shows the spinner, then calls getExam synchronously, so the calling thread waits until the
	 * HTTP request ends.
	 */
	public ArrayList<HashMap<String,Object>> getKaoshiData (){
		showProDialog("正在初始化数据请稍后...");
		return getExam();
	}
	
	/**
	 * Loads and lists one day's entries for the shown month; index is the day of the month. The
	 * request runs in an AsyncTask, and the rows and their click handling are set up in
	 * onPostExecute on the UI thread.
	 */
	public  void showMes(int index){
		if(tag==0)
			showProDialog("正在获取该日考试信息请稍后...");
		else
			showProDialog("正在获取该日计划安排请稍后...");
		AsyncTask<Integer,Void,ArrayList<HashMap<String,Object>>> mytask=new AsyncTask<Integer,Void,ArrayList<HashMap<String,Object>>>(){

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(
					final ArrayList<HashMap<String, Object>> result) {
				// Closes the spinner and clears the field, so a later dismiss cannot reach a
				// dialog that is already gone.
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
					pdialog=null;
				}
				
				// For example, year Y, month index 2 and day 15 give the heading "Y年3月15日"
				// followed by the mode's suffix. Exam mode binds "ksname" to the row text and plan
				// mode binds "Subject".
				if(result!=null&&result.size()>0){
					String selectday;
					final SimpleAdapter sa;
					if(tag==0){
						selectday=""+iMonthViewCurrentYear+"年"+(iMonthViewCurrentMonth+1)+"月"+index+"日考试安排";
						sa=new SimpleAdapter(KSCalendar.this,result,R.layout.childapp2,new String[]{"ksname"},new int[]{R.id.childname});
					}
					else{
						selectday=""+iMonthViewCurrentYear+"年"+(iMonthViewCurrentMonth+1)+"月"+index+"日计划安排";
						sa=new SimpleAdapter(KSCalendar.this,result,R.layout.childapp2,new String[]{"Subject"},new int[]{R.id.childname});
					}
					mytextview.setText(selectday);
					mytextview.setTextColor(Color.RED);
					
					
					mylistview.setAdapter(sa);
					mylistview.setOnItemClickListener(new OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							// The list rows are built from the same result list, so arg2 indexes
							// the clicked entry directly. Exam mode opens KaoshiPlace with the
							// user's area id, the exam id and its name (sent as both "ksname" and
							// "jc"). Plan mode opens PersonPlanSettings with the whole entry and
							// "add" set to 0.
							if(tag==0){
								
								String areaid=MyToos.getUserAreaId(KSCalendar.this);
								String ksid=result.get(arg2).get("id").toString();
								Intent it=new Intent(KSCalendar.this,KaoshiPlace.class);
								it.putExtra("areaid", areaid);
								it.putExtra("ksid", ksid);
								it.putExtra("ksname", result.get(arg2).get("ksname").toString());
								it.putExtra("jc", result.get(arg2).get("ksname").toString());
								KSCalendar.this.startActivity(it);
							}
							else{
								Intent it=new Intent(KSCalendar.this,PersonPlanSettings.class);
								it.putExtra("info",(Serializable)result.get(arg2));
								it.putExtra("add", 0);
								KSCalendar.this.startActivity(it);
							}
						}
						
					});
				}
				else{
					mylistview.setAdapter(null);
					mytextview.setText("");
					Toast.makeText(KSCalendar.this, "该日没有数据", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Integer... params) {
				return getKSList(iMonthViewCurrentYear,iMonthViewCurrentMonth,params[0]);
			}
			
		};
		mytask.execute(new Integer[]{index});
	}
	
	/**
	 * Compares year, month and day through the Date getters and ignores the time of day.
	 */
	private Boolean equalsDate(Date date1, Date date2) {
		return date1.getYear() == date2.getYear()
				&& date1.getMonth() == date2.getMonth()
				&& date1.getDate() == date2.getDate();
	}
	
	/**
	 * Posts a request that carries the year and the 1-based month in its query string. A non-200
	 * status, or a retcode of 0 in the JSON, sets errormes and returns null. Otherwise the array
	 * under the "列表" key is turned into maps by tranExamList. The spinner is closed on every path.
	 */
	public ArrayList<HashMap<String,Object>> getExam(){   
        ArrayList<HashMap<String,Object>> newslist=new ArrayList<HashMap<String,Object>>(); 
        try{    
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("myyears", this.iMonthViewCurrentMonth+""));
			params.add(new BasicNameValuePair("mymonths", "2011"));
            HttpPost httpPost = new HttpPost("http://gps.calendar-service.example:8085/kwgl/Kexampoint.aspx?myyears="+this.iMonthViewCurrentYear+"&mymonths="+(this.iMonthViewCurrentMonth+1));
            
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity(); 
               
            String str = EntityUtils.toString(entity);
            int status_code=response.getStatusLine().getStatusCode();
            if(status_code!=200)
            {
            	this.errormes="获取考试信息失败！";
            	if(this.pdialog!=null)
        		{
        			this.pdialog.cancel();
        			this.pdialog.dismiss();
        		}
            	return null;
            }
            System.out.println("考试列表"+status_code+"  "+str);  
            JSONArray imgnews=new JSONArray();
            JSONObject jb = new JSONObject (str);
            int newspagecount=jb.getInt("retcode");
            if(newspagecount==0){
            	this.errormes=jb.getString("retstr");
            	if(this.pdialog!=null)
        		{
        			this.pdialog.cancel();
        			this.pdialog.dismiss();
        		}
            	return null;
            }
            else{
            	String newsstr=jb.getJSONArray("列表").toString();  
                newslist=tranExamList(newsstr);
            }
            
            
        }catch(Exception ee)    
        {  

        	System.out.println("get kaoshiliebiao error happened  ");
        	this.errormes="获取考点信息失败！";
            ee.printStackTrace();
            if(this.pdialog!=null)
    		{
    			this.pdialog.cancel();
    			this.pdialog.dismiss();
    		}
            return null;
        }         
        if(this.pdialog!=null)
		{
			this.pdialog.cancel();
			this.pdialog.dismiss();
		}
        return newslist;   
    }
    
    /**
     * Turns each JSON object into a map with the keys id, ksname, jc1, ksbgdate (as a Date) and
     * areaid (as an int). A JSONException ends the loop, and the entries parsed before it are
     * still returned.
     */
    public ArrayList<HashMap<String,Object>> tranExamList(String str){
    	ArrayList<HashMap<String,Object>> newslist =new ArrayList<HashMap<String,Object>>();
    	try {
    			JSONArray jArr=new JSONArray(str);
    			if(jArr.length()<=0)
    				return newslist;
    			for(int i=0;i<jArr.length();i++)
    			{
    				HashMap<String,Object> exam=new HashMap<String,Object>();
    				JSONObject jObj= jArr.getJSONObject(i);
    				exam.put("id", jObj.getString("Id"));
    				exam.put("ksname", jObj.getString("Ksname"));
    				exam.put("jc1", jObj.getString("Jc1"));
    				exam.put("ksbgdate", tranDate(jObj.getString("Ksbgdate"))); 
    				exam.put("areaid", jObj.getInt("Areaid"));				
    				
    		        newslist.add(exam);
    			}
          } catch (JSONException e) {
            // JSON error
           e.printStackTrace();
          }
    	  return newslist; 	      
    }
    /**
     * Parses a yyyy-MM-dd string. If parsing fails, the current moment is returned.
     */
    public Date tranDate(String date){
    	SimpleDateFormat formatter   =   new SimpleDateFormat("yyyy-MM-dd");   
    	Date   getdate=new Date();     
    	try {
			getdate   =   formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}   
    	return getdate;
    }
    
    /**
     * The back key finishes the activity. Returning false lets the dialog's own handling run as
     * well.
     */
    OnKeyListener onKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				KSCalendar.this.finish();
			}
			return false;
		}
	};

	/**
	 * Builds and shows the spinner on a new thread with its own Looper, so that no caller has to
	 * run on the UI thread. The dismiss listener quits that looper, which ends the thread. Each
	 * call replaces pdialog, and the callers close the spinner through that field.
	 */
	public void showProDialog(final String mes)
	{
		Thread t=new Thread(new Runnable(){
			@Override
			public void run(){
				Looper.prepare();
				pdialog=new ProgressDialog(KSCalendar.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            pdialog.setTitle("");
	            pdialog.setMessage(mes);	           
	            pdialog.setIndeterminate(false);
	            pdialog.setCancelable(true);
	            final Looper looper = Looper.myLooper();
	            pdialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
	            	@Override
	            	public void onDismiss(DialogInterface dialog){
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
     * Fetches the day numbers to mark for one month. The request carries the form field date=Y-MM,
     * and tag picks the endpoint. A non-zero errorCode or a "[]" result returns null with errormes
     * set. In exam mode the first result object's "day" string is split on commas, so "3,15,28"
     * gives [3, 15, 28]. In plan mode the result is read as a plain array of ints. Any exception,
     * such as a non-numeric day, also returns null.
     */
    public List<Integer> getKSCalendar(int selectedyears, int selectedmonths) {
    	System.out.println(selectedyears + "-" + selectedmonths);
		this.errormes = "";
		List<Integer> days = new ArrayList<Integer>();

		try {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// selectedmonths is 0-based: index 2 becomes "03" and index 10 becomes "11".
			params.add(new BasicNameValuePair("date", selectedyears + "-" + tranMonth(selectedmonths + 1)));
			
			String url="";
			if(tag==0)
				url="http://sh.calendar-service.example/kwglapi/Interface/list?time="+selectedyears+"-"+tranMonth(selectedmonths+1)+"-1&isWhat=0&AreaId="+MyToos.getUserAreaId(this);
			else
				url="https://plan.calendar-service.example/api/calendardays";
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpclient=  AppList.getNewHttpClient();
			// Copies the cookies held in KWTApp.cookies into this client's cookie store, so the
			// request sends them.
			for(int i=0;i<KWTApp.cookies.size();i++)
			{
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
	
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("考试日历" + status_code + "  " + str);
			JSONArray imgnews = new JSONArray();
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			String errorMessage = jb.getString("errorMessage");
	
			if (error != 0) {
				this.errormes = "获取考试日历失败";
				days = null;
			} else {
				String getstr = jb.getString("result");
				if (getstr == null || getstr.equalsIgnoreCase("[]")) {
					this.errormes = "该月没有日历信息";
					days = null;
				} else{
					JSONArray jArr = jb.getJSONArray("result");
					if(tag==0){
						String day=jArr.getJSONObject(0).getString("day");
						String [] dayss=day.split(",");
						for(int i=0;i<dayss.length;i++){
							days.add(Integer.valueOf(dayss[i]));
						}
					}
					else if (jArr != null && jArr.length() > 0) {
							for (int i = 0; i < jArr.length(); i++) {
								days.add(jArr.getInt(i));
							}
					}
					// The spinner is closed here only on success; onPostExecute closes it again on
					// every path.
					if (this.pdialog != null) {
						this.pdialog.cancel();
						this.pdialog.dismiss();
					}
				}
			}
		} catch (Exception ee) {
			System.out.println("getkscalendar error happened  ");
			ee.printStackTrace();
			errormes = "获取日历失败";
			days = null;
		}
		return days;
	}
    
    /**
     * Shows the spinner, fetches the month's marked days in the background, then on the UI thread
     * stores them in kaoshidata, moves calStartDate to the shown month, relabels the month button,
     * rebuilds the grids and lists a day. It lists today's day before any tap and selectedday
     * after one.
     */
    public void asyncGetKsCalendar(final int selectedyears, final int selectedmonths){
    	AsyncTask<Void,Void,List<Integer>> mytask=new AsyncTask<Void,Void,List<Integer>>(){

			@Override
			protected void onPostExecute(List<Integer> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result != null&& result.size() > 0) {
					KSCalendar.kaoshidata = result;

				} else {
					KSCalendar.kaoshidata = new ArrayList<Integer>();
					Toast.makeText(KSCalendar.this.getApplicationContext(),KSCalendar.this.errormes, Toast.LENGTH_SHORT).show();
				}
				
				
				// The day is set to 1 before the month and year are changed, so a calendar sitting
				// on the 31st does not roll over into the following month when it moves to a
				// 30-day month.
				calStartDate.set(Calendar.DATE, 1);
				calStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
				calStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
				// a day past the end of a shorter month shows the month's last day
				int days = calStartDate.getActualMaximum(Calendar.DAY_OF_MONTH);
				String s = calStartDate.get(Calendar.YEAR) + "-"
				+ NumberHelper.LeftPad_Tow_Zero (calStartDate.get(Calendar.MONTH) + 1);

				btnToday.setText (s);
				
				CreateGirdView();
				
				if(selectedday==-1){
					// Used only for today's day of the month on a first load.
					Calendar now = Calendar.getInstance(Locale.CHINA);
					showMes(Math.min(now.get(Calendar.DAY_OF_MONTH), days)); 
				}
				else
					showMes(Math.min(selectedday, days));
			}

			@Override
			protected List<Integer> doInBackground(Void... params) {
				
				return getKSCalendar(selectedyears,selectedmonths);
			}
    	
    	};
    	// The spinner is started before the task runs, so both the background fetch and
    	// onPostExecute can close it.
    	showProDialog("正在获取日历信息请稍后...");
    	mytask.execute();
    	
    }
    
    /**
     * Left-pads a number with one zero when its decimal form has one character: 3 gives "03" and
     * 12 stays "12".
     */
    public static String tranMonth(int month){
    	String str=""+month;
    	if(str.length()==1)
    	{
    		str="0"+month;
    	}
    	return str;
    }
    
    
    /**
     * Fetches one day's entries and posts date=Y-MM-DD; month index 0 and day 7 give "Y-01-07". On
     * a non-zero errorCode it closes the spinner, shows a toast with the server's errorMessage and
     * returns null. Exam mode keeps id and title and skips untitled items. Plan mode copies 24
     * string fields per entry, which PersonPlanSettings receives when a row is clicked.
     */
    public ArrayList<HashMap<String,Object>> getKSList(int selectedyears, int selectedmonths,int selectedday){   
    	Date now=new Date();
    	String time="";
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
    	time=simpleDateFormat.format(now);
        ArrayList<HashMap<String,Object>> kslist=new ArrayList<HashMap<String,Object>>(); 
        try{    
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("date", selectedyears + "-" + tranMonth(selectedmonths + 1)+"-"+tranMonth(selectedday)));
			String url="";
			if(tag==0)
				url="http://sh.calendar-service.example/kwglapi/Interface/list?time="+selectedyears+"-"+tranMonth(selectedmonths+1)+"-"+tranMonth(selectedday)+"&isWhat=1&AreaId="+MyToos.getUserAreaId(this);
			else
				url="https://plan.calendar-service.example/api/calendars";
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpclient=  AppList.getNewHttpClient();
			for(int i=0;i<KWTApp.cookies.size();i++)
			{
				((AbstractHttpClient) httpclient).getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
               
            String str = EntityUtils.toString(entity);
            int status_code=response.getStatusLine().getStatusCode();
            System.out.println("考试列表"+status_code+"  "+str);  
            JSONArray imgnews=new JSONArray();
            JSONObject jb = new JSONObject (str);
            int error=jb.getInt("errorCode");
            String errorMessage=jb.getString("errorMessage");
            
            if(error!=0){
            	if(this.pdialog!=null)
        		{
        			this.pdialog.cancel();
        			this.pdialog.dismiss();
        		}
            	// This runs in doInBackground, so the toast goes through the UI thread.
            	runOnUiThread(new Runnable(){ public void run(){
            	Toast toast=Toast.makeText(getApplicationContext(), "获取考试列表失败!errorCode: "+ errorMessage,Toast.LENGTH_LONG); 
            	toast.setGravity(Gravity.CENTER, 0, 0);
            	toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            	}});
            	return null;
            }
            else{
            	
            	JSONArray jArr=jb.getJSONArray("result");
    			if(jArr==null||jArr.length()<=0)
    				return kslist;
    			for(int i=0;i<jArr.length();i++){
    				HashMap<String,Object> exam=new HashMap<String,Object>();
    				JSONObject jObj= jArr.getJSONObject(i);
    				
    				if(tag==0){
    					exam.put("id", jObj.getString("id"));
    					String ksname=jObj.getString("title");
    					// org.json returns a JSON null as the text "null", so that text is treated
    					// as a missing title and the entry is left out.
    					if(ksname==null||ksname.equalsIgnoreCase("null"))
    						continue;
    					else
    						exam.put("ksname",ksname );
    				}
    				else{
    					// getString throws on a missing key, so one absent field drops the whole
    					// result to the catch block below.
    					exam.put("Id", jObj.getString("Id"));
    					exam.put("Subject", jObj.getString("Subject"));
    					exam.put("Location", jObj.getString("Location"));
    					exam.put("MasterId", jObj.getString("MasterId"));
    					exam.put("Description", jObj.getString("Description"));
    					exam.put("CalendarType", jObj.getString("CalendarType"));
    					exam.put("StartTime", jObj.getString("StartTime"));
    					exam.put("EndTime", jObj.getString("EndTime"));
    					exam.put("IsAllDayEvent", jObj.getString("IsAllDayEvent"));
    					exam.put("IsSmsNotice", jObj.getString("IsSmsNotice"));
    					exam.put("Category", jObj.getString("Category"));
    					exam.put("smsSendTime", jObj.getString("smsSendTime"));
    					exam.put("InstanceType", jObj.getString("InstanceType"));
    					exam.put("smsMobile", jObj.getString("smsMobile"));
    					exam.put("UPAccount", jObj.getString("UPAccount"));
    					exam.put("UPName", jObj.getString("UPName"));
    					exam.put("UPTime", jObj.getString("UPTime"));
    					exam.put("RecurringRule", jObj.getString("RecurringRule"));
    					exam.put("IsLoop", jObj.getString("IsLoop"));
    					exam.put("DatePartUnit", jObj.getString("DatePartUnit"));
    					exam.put("SmsHours", jObj.getString("SmsHours"));
    					exam.put("LoopTime", jObj.getString("LoopTime"));
    					exam.put("LastSendTime", jObj.getString("LastSendTime"));
    					exam.put("LastSendResult", jObj.getString("LastSendResult"));
    				}
    				kslist.add(exam);
    			}
            }
        }catch(Exception ee)    
        {  
        	System.out.println("getkslist error happened  ");
        	// Any failure, whether network, JSON or a missing field, shows a toast from the UI
        	// thread and returns null; showMes then clears the list.
        	runOnUiThread(new Runnable(){ public void run(){
        	Toast toast=Toast.makeText(getApplicationContext(), "获取考试列表失败！",Toast.LENGTH_SHORT);
        	toast.show();
        	}});
            ee.printStackTrace();
            return null;
        }
        return kslist;   
    }
    
    /**
     * Supplies the seven weekday header cells, Sunday first. Each cell is a new LinearLayout with
     * a centred white label; Saturday and Sunday get their own background colours.
     */
    public class  TitleGridAdapter extends BaseAdapter {
  	    /**
  	     * Holds string resource ids rather than text; the order here sets the header's column
  	     * order.
  	     */
  	    int[] titles = {R.string.Sun,R.string.Mon,R.string.Tue,R.string.Wed,R.string.Thu,R.string.Fri,R.string.Sat};
  	    private Activity activity;

  	    public TitleGridAdapter(Activity a){
    	activity = a;
    }

    @Override
    public int getCount() {
        return  titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    
	    LinearLayout iv = new LinearLayout (activity);	
		TextView txtDay=new TextView(activity);
		txtDay.setFocusable(false);
		txtDay.setBackgroundColor(Color.TRANSPARENT);
		iv.setOrientation(LinearLayout.VERTICAL);
		txtDay.setGravity(Gravity.CENTER);
		
	    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);		
	    // getItem returns the resource id, which is compared with the Saturday and Sunday ids and
	    // passed to setText(int) as a resource.
	    int i=(Integer)getItem(position);
	    
	    txtDay.setTextColor(Color.WHITE);
	    Resources res = getResources();
		
	    if(i==R.string.Sat)
		    txtDay.setBackgroundColor(res.getColor(R.color.title_text_6));
		else if(i==R.string.Sun)
		    txtDay.setBackgroundColor(res.getColor(R.color.title_text_7));

	    txtDay.setText((Integer)getItem(position));

	    iv.addView(txtDay,lp);
	    return iv;
      }
  }
	

    
}
