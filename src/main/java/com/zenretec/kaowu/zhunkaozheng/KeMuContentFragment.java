/*
 * Shows a list of results for one string argument, fetched by SearchResult_ZhunKaoZheng.getResult
 * and displayed through SearchResult_ZhunKaoZhengListAdapter. onCreateView reads the string and
 * inflates the layout, then onActivityCreated fills the list.
 */
package com.zenretec.kaowu.zhunkaozheng;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

public class KeMuContentFragment extends Fragment {
	private String kmstr;
	private View mView;
	private Context mcontext;
	private ListView lv;
	private ArrayList<HashMap<String, Object>> source;
	private SearchResult_ZhunKaoZhengListAdapter sa;



	// The framework recreates a fragment through this constructor, with the arguments it had.
	public KeMuContentFragment() {
	}

	/**
	 * The string goes into the arguments bundle, so it is still there when the framework recreates
	 * the fragment through the empty constructor.
	 */
	public KeMuContentFragment(String kmstr) {
		Bundle args = new Bundle();
		args.putString("kmstr", kmstr);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		kmstr = getArguments().getString("kmstr");
		// mView is kept between view creations, so the layout is inflated only the first time.
		if (mView == null) {
			mView = inflater.inflate(R.layout.kmlist, null);
		}
		lv = (ListView) mView.findViewById(R.id.lv);
		mcontext = getActivity();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListView2();
	}

	public void init() {
	}

	public void setListView2() {
		// A cached non-empty list is reused, so results are fetched only when nothing usable is
		// cached.
		if (source == null || source.size() == 0) {
			source = SearchResult_ZhunKaoZheng.getResult(kmstr);
		}

		if (source != null && source.size() != 0) {
			sa = new SearchResult_ZhunKaoZhengListAdapter(mcontext, source);
			lv.setAdapter(sa);
			lv.setDivider(new ColorDrawable(0x00000000));
			lv.setDividerHeight(1);
			lv.setCacheColorHint(0);
			lv.setClickable(false);
		} else {
			// With no results the list gets no adapter.
			sa = null;
			lv.setAdapter(null);
		}

	}

}
