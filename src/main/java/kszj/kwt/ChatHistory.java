/*
 * Shows one friend's chat messages for a chosen day, eleven per page. onCreate reads the friend id
 * and name from the intent and wires the top buttons. It then loads today's messages through
 * DataBase and, if any exist, computes the page count, binds the paging controls and shows page 0.
 * Picking a date only changes the date button's label; the search button reloads the day named by
 * that label and returns to the first page. chathistory holds the whole day, totalpage and
 * friendsindex track paging, and setPageButton must run before setFriendsData because it binds the
 * views that setFriendsData updates.
 */
package kszj.kwt;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kszj.tools.ChatAdapter;
import kszj.tools.ChatMessage;
import kszj.tools.DataBase;

public class ChatHistory extends MyActivity {
	private Button datetime;
	private Button search;
	private TextView firstpage;
	private TextView lastpage;
	private TextView nextpage;
	private TextView endpage;
	private TextView nowpage;
	private ListView listView;
	private ArrayList<ChatMessage> chathistory;
	private ChatAdapter chatadapter;
	private int totalpage;
	/**
	 * Zero-based index of the page on screen; the previous and next handlers step it from here.
	 */
	private int friendsindex = 0;
	/**
	 * Stays -1 when the intent carries no id, and onCreate then skips all loading and wiring.
	 */
	private int friendid = -1;
	/**
	 * Messages per page, used both by setPageCount and by the slicing in setFriendsData.
	 */
	private static int pagesize = 11;
	private ArrayList<ChatMessage> nowfriends;

	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	public void onCreate() {
		setContentView(R.layout.chathistory);
		friendid = getIntent().getIntExtra("friendid", -1);
		String friendname = getIntent().getStringExtra("friendname");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("与" + friendname + "的聊天记录");
		if(friendid != -1){
			setTopButton();
			// Uses the same yyyy/MM/dd shape that onDateSet writes, so the search button can read
			// the day back from the label.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd");
			String sendday = sDateFormat.format(new Date());
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			getData(sendday);
			datetime.setText(sendday);
			System.out.println("历史记录条数：" + chathistory.size());
			// With no messages the paging views stay unbound here; the search button binds them
			// before it pages.
			if (chathistory.size() > 0){
				setPageCount();
				setPageButton();
				setFriendsData(0);
			}
		}
	}

	public void getData(String searchday) {
		DataBase db = new DataBase(this);
		db.open();
		chathistory = db.queryHasData(searchday, "" + friendid);
		db.close();

		// A null result becomes an empty list so later size checks never meet null.
		if (chathistory == null) {
			chathistory = new ArrayList<ChatMessage>();
		}
	}

	public void setTopButton() {
		datetime = (Button) findViewById(R.id.datetime);
		search = (Button) findViewById(R.id.search);
		listView = (ListView) findViewById(R.id.lv_chat);

		datetime.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens at the last picked date; month is zero-based, as Calendar returns it.
				new DatePickerDialog(ChatHistory.this, mDateSetListener, mYear,
						mMonth, mDay).show();
			}
		});

		search.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The day searched comes from the button text, not from mYear, mMonth and mDay.
				String searchday = datetime.getText().toString().trim();
				getData(searchday);
				setPageCount();
				setPageButton();
				setFriendsData(0);
			}
		});

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setFriendsData(int index) {
		friendsindex = index;
		System.out.println("好友个数：" + chathistory.size() + "分页数："
				+ totalpage + "当前页数：" + index);
		// Overwritten below for the empty and single-page cases.
		nowpage.setText((index + 1) + "/" + totalpage);
		if(chathistory.size() == 0){
			firstpage.setTextColor(Color.GRAY);
			lastpage.setTextColor(Color.GRAY);
			nextpage.setTextColor(Color.GRAY);
			endpage.setTextColor(Color.GRAY);
			nowpage.setText("0/0");
			firstpage.setClickable(false);
			lastpage.setClickable(false);
			nextpage.setClickable(false);
			endpage.setClickable(false);
			listView.setAdapter(null);
		} else {
			if (index == 0) {
				firstpage.setTextColor(Color.GRAY);
				lastpage.setTextColor(Color.GRAY);
				firstpage.setClickable(false);
				lastpage.setClickable(false);
			}
			// Last page: disable end, then either grey everything when it is also the only page,
			// or allow going back.
			if (index == totalpage - 1) {
				firstpage.setTextColor(Color.BLACK);
				endpage.setTextColor(Color.GRAY);
				firstpage.setClickable(true);
				endpage.setClickable(false);
				if (index == 0) {
					firstpage.setTextColor(Color.GRAY);
					lastpage.setTextColor(Color.GRAY);
					nextpage.setTextColor(Color.GRAY);
					endpage.setTextColor(Color.GRAY);
					firstpage.setClickable(false);
					lastpage.setClickable(false);
					nextpage.setClickable(false);
					endpage.setClickable(false);
					nowpage.setText("1/1");
				} else {
					lastpage.setTextColor(Color.BLACK);
					nextpage.setTextColor(Color.GRAY);
					lastpage.setClickable(true);
					nextpage.setClickable(false);
				}
			}
			// First of several pages: only forward moves are allowed.
			if (index == 0 && index < totalpage - 1) {
				firstpage.setTextColor(Color.GRAY);
				lastpage.setTextColor(Color.GRAY);
				nextpage.setTextColor(Color.BLACK);
				endpage.setTextColor(Color.BLACK);
				firstpage.setClickable(false);
				lastpage.setClickable(false);
				nextpage.setClickable(true);
				endpage.setClickable(true);
			} else if (index > 0 && index < totalpage - 1) {
				firstpage.setTextColor(Color.BLACK);
				lastpage.setTextColor(Color.BLACK);
				nextpage.setTextColor(Color.BLACK);
				endpage.setTextColor(Color.BLACK);
				firstpage.setClickable(true);
				lastpage.setClickable(true);
				nextpage.setClickable(true);
				endpage.setClickable(true);
			}
			// take the slice of messages belonging to the requested page
			if (chathistory.size() <= pagesize) {
				// A day that fits on one page shows the whole list as is.
				nowfriends = chathistory;
			} else {
				if (index >= totalpage)
					return;
				nowfriends = new ArrayList<ChatMessage>();
				// The remainder is the size of the last page. With 25 messages, 25 % 11 = 3, so
				// page 2 shows items 22 to 24. With 22 messages the remainder is 0, so the last
				// page is a full 11.
				int addcount = chathistory.size() % pagesize;
				if (index == totalpage - 1) {
					if (addcount == 0)
						addcount = pagesize;
					for (int i = 0; i < addcount; i++) {
						// Page index times pagesize is the first message of the page, so page 1
						// starts at item 11.
						nowfriends.add(chathistory.get(pagesize * index + i));
					}
				} else {
					for (int i = 0; i < pagesize; i++) {
						nowfriends.add(chathistory.get(pagesize * index + i));
					}
				}
			}
			System.out.println("分页数量：" + nowfriends.size());
			chatadapter = new ChatAdapter(this, nowfriends);
			listView.setAdapter(chatadapter);
		}
	}

	public void setPageCount() {
		totalpage = 0;
		// Rounds up. 22 messages give 2 pages, 25 give 3, and 0 give 0.
		if (chathistory.size() % pagesize == 0)
			totalpage = chathistory.size() / pagesize;
		else
			totalpage = chathistory.size() / pagesize + 1;
	}

	public void setPageButton() {
		lastpage = (TextView) findViewById(R.id.lastpage);
		nextpage = (TextView) findViewById(R.id.nextpage);
		firstpage = (TextView) findViewById(R.id.firstpage);
		endpage = (TextView) findViewById(R.id.endpage);
		nowpage = (TextView) findViewById(R.id.nowpage);

		lastpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamped so pressing previous on the first page just redraws page 0.
				friendsindex--;
				if (friendsindex < 0)
					friendsindex = 0;
				setFriendsData(friendsindex);
			}
		});

		nextpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				friendsindex++;
				// Clamped to the last page; with totalpage 0 this gives -1.
				if (friendsindex > totalpage - 1)
					friendsindex = totalpage - 1;
				setFriendsData(friendsindex);
			}
		});

		firstpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFriendsData(0);
			}
		});
		endpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps straight to the last page; the slicing above handles its short size.
				setFriendsData(totalpage - 1);
			}
		});
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// Adds 1 because the picker's month is zero-based, so month 2 and day 5 become /03/05.
			datetime.setText(mYear + "/" + formtime(mMonth + 1) + "/"
					+ formtime(mDay));
		}
	};

	/**
	 * Pads single digits to two characters: 7 gives "07" and 12 stays "12".
	 */
	public String formtime(int time) {
		String formstring = "" + time;
		if (formstring.length() == 1)
			formstring = "0" + time;
		return formstring;
	}
}
