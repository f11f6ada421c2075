/*
 * Lists the browsing history in App.getInstance().history, newest first, with a name and date on
 * each row. Tapping a row opens its href as FTARGET, and the delete icon removes the entry from
 * memory and from DS.downloadSaver. It reuses the downloads layout with the spinner and pause
 * button hidden. Rows are built in onStart and dropped in onStop, which saves the scroll offset
 * that makeList restores after every rebuild; clear-all passes the fragment to MA.request, and the
 * clearAll override empties both stores.
 */
package com.renravel.ex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

public class FragmentHistory extends BaseFragment {
	LinearLayout linl;

	View.OnClickListener deleteAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MA ma = (MA) getActivity();
			ma.request(FragmentHistory.this);

		}
	};
	View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The icon's tag is the href; only the first entry with that href is removed per tap.
			HashMap<String, String> hm = getHistoryByHref((String) v.getTag());
			if (hm != null) {
				App.getInstance().history.remove(hm);
				App.getInstance().DS.downloadSaver.deleteHistory(hm.get("href"));
				// The rebuilt list keeps the place the user is at.
				scrollY=((ScrollView) getView().findViewById(R.id.scrollViewdhb)).getScrollY();
				linl.removeAllViews();
				makeList(false);
			}
		}
	};

	/**
	 * Returns the first entry whose "href" equals href, or null; href must not be null since
	 * equals is called on it.
	 */
	public HashMap<String, String> getHistoryByHref(String href) {
		for (HashMap<String, String> h : App.getInstance().history) {
			if (href.equals(h.get("href"))) {
				return h;
			}
		}
		return null;
	}

	View.OnClickListener goListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every history entry opens as FTARGET; unlike bookmarks, no type is checked.
			HashMap<String, String> hm = (HashMap<String, String>) v.getTag();

			MA ma = (MA) getActivity();
			ma.next(MA.FTARGET, hm.get("href"), null);

		}
	};

	int scrollY;

	@Override
	public void clearAll() {

		App.getInstance().DS.downloadSaver.clearHistory();
		App.getInstance().history.clear();
		linl.removeAllViews();
		makeList(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmentdownload, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.downspcount).setVisibility(View.GONE);
		getView().findViewById(R.id.downresstop).setVisibility(View.GONE);
		getView().findViewById(R.id.imback).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MA ma = (MA) getActivity();
						ma.back();
					}
				});
		linl = (LinearLayout) getView().findViewById(R.id.downloadlinlayout);
		getView().findViewById(R.id.imclearall).setOnClickListener(
				deleteAllListener);

	}

	/**
	 * Rows are only appended, so callers empty linl first; the loop runs from the last index to
	 * show the newest entry on top. The date gets a trailing space, and a missing "date" shows as
	 * "null " through string concatenation.
	 */
	public void makeList(boolean animate) {
		Animation ani = AnimationUtils.loadAnimation(App.getInstance(),
				R.anim.alphain);
		if (!App.getInstance().history.isEmpty()) {

			for (int i = App.getInstance().history.size() - 1; i >= 0; i--) {

				HashMap<String, String> hm = App.getInstance().history.get(i);

				View v = App.getInstance().lInflater.inflate(
						R.layout.historyitem, linl, false);
				v.findViewById(R.id.bkmnamedeleteim).setTag(hm.get("href"));
				v.findViewById(R.id.bkmnamedeleteim).setOnClickListener(
						deleteListener);

				v.findViewById(R.id.bkmhstlinl).setTag(hm);
				v.findViewById(R.id.bkmhstlinl)
						.setOnClickListener(goListener);
				((TextView) v.findViewById(R.id.bkmitemnametv)).setText(hm
						.get("name"));
				((TextView) v.findViewById(R.id.bkmdatetv)).setText(hm
						.get("date") + " ");

				linl.addView(v);

				if (animate) {
					v.startAnimation(ani);
				}
			}

		} else {
			((TextView) getView().findViewById(R.id.downloadtextviewaddinfo))
					.setText("История просмотров пустая");
			getView().findViewById(R.id.downloadtextviewaddinfo).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.downloadtextviewaddinfo)
					.startAnimation(ani);
		}
		 ((ScrollView) getView().findViewById(R.id.scrollViewdhb)).post(new Runnable()
				{
				   // Posted so the saved offset is applied after the rebuilt rows are laid out;
				   // any exception is ignored.
				   public void run()
				   {
					   try
					    {
						   ((ScrollView) getView().findViewById(R.id.scrollViewdhb)).scrollTo(0,scrollY);
					   }catch(Exception ex){}
				   }
				});
	}

	@Override
	public void onStart() {
		super.onStart();
		// A failure while building sends the user back through MA.back.
		try {
			makeList(true);
		} catch (Exception e) {
			MA ma = (MA) getActivity();
			ma.back();
		}
	}

	@Override
	public void onStop() {

		super.onStop();
		// The offset is saved before the rows are removed, since removing them shrinks the
		// content.
		scrollY=((ScrollView) getView().findViewById(R.id.scrollViewdhb)).getScrollY();
		linl.removeAllViews();
	}

}
