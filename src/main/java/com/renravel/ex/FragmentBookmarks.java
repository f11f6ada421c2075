/*
 * Shows the bookmarks held in App.getInstance().bookmarks as a list of rows, most recently
 * appended first, and lets the user open one, delete one or clear them all. onActivityCreated
 * wires the back and clear-all buttons and finds the row container. onStart builds the rows
 * through makeList, and onStop saves the scroll offset and drops the rows; makeList then scrolls
 * back to that offset after each rebuild. A single delete updates both the in-memory list and the
 * store behind DS.downloadSaver, then empties the container and rebuilds it without animation.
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

public class FragmentBookmarks extends BaseFragment {

	/**
	 * Container that makeList adds rows to; it is only set in onActivityCreated, so makeList and
	 * both delete paths need that step to have run first.
	 */
	LinearLayout linl;

	/**
	 * Clearing is not done here: the fragment is handed to MA.request, and the emptying itself
	 * lives in the clearAll override.
	 */
	View.OnClickListener deleteAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MA ma = (MA) getActivity();
			ma.request(FragmentBookmarks.this);

		}
	};
	View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The delete icon's tag is the href string set in makeList; the lookup returns the
			// first bookmark with that href, so when two bookmarks share an href only one is
			// removed per tap.
			HashMap<String, String> hm = getBookmarkByHref((String) v.getTag());
			if (hm != null) {
				App.getInstance().bookmarks.remove(hm);
				App.getInstance().DS.downloadSaver.deleteBookmark(hm.get("href"));
				// The whole list is rebuilt instead of removing one row, and the rebuilt list
				// scrolls to the offset last saved in onStop.
				linl.removeAllViews();
				makeList(false);
			}
		}
	};

	/**
	 * Linear scan that returns the first bookmark whose "href" value equals href, or null when
	 * none does; href itself must not be null because equals is called on it, while maps with no
	 * "href" key simply do not match.
	 */
	public HashMap<String, String> getBookmarkByHref(String href) {
		for (HashMap<String, String> h : App.getInstance().bookmarks) {
			if (href.equals(h.get("href"))) {
				return h;
			}
		}
		return null;
	}

	View.OnClickListener goListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's tag is the whole bookmark map, and its "type" key must be present. Type
			// "target" opens FTARGET with the href; any other type opens FELEMENTS with an EXItem
			// plus the page count and name. "pages" must hold a decimal long, e.g. "12" gives 12L;
			// a missing or non-numeric value makes Long.parseLong throw.
			HashMap<String, String> hm = (HashMap<String, String>) v.getTag();
			if (hm.get("type").equals(TARGETTYPE)) {
				MA ma = (MA) getActivity();
				ma.next(MA.FTARGET, hm.get("href"),
						null);
			} else {
				EXItem ex = new EXItem();
				// The name starts empty so it is never null when the bookmark has no "cexname".
				ex.setName("");
				if (hm.get("cexname") != null) {
					ex.setName(hm.get("cexname"));
				}
				ex.setHref(hm.get("href"));
				MA ma = (MA) getActivity();
				ma.next(MA.FELEMENTS, ex,
						Long.parseLong(hm.get("pages")),
						hm.get("name"));
			}
		}
	};

	/**
	 * Values stored under a bookmark's "type" key; only TARGETTYPE is compared in this class.
	 */
	public static final String TARGETTYPE = "target";
	public static final String CATALOGTYPE = "cat";

	/**
	 * Vertical scroll offset saved in onStop and reapplied after every makeList; it is 0 until the
	 * first onStop.
	 */
	int scrollY;

	@Override
	public void clearAll() {

		// The persisted bookmarks are cleared along with the in-memory list; the rebuild of an
		// empty list then shows the empty-state text.
		App.getInstance().DS.downloadSaver.clearBookmark();
		App.getInstance().bookmarks.clear();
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
		// The layout is shared with the downloads screen, so its count spinner and pause/resume
		// button are hidden here.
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
	 * Rows are only appended, so callers empty linl first. The loop runs from the last index down
	 * to 0 to put the newest bookmark on top, and with animate set each row fades in using one
	 * shared Animation. An empty list shows and animates the info text instead.
	 */
	public void makeList(boolean animate) {
		Animation ani = AnimationUtils.loadAnimation(App.getInstance(),
				R.anim.alphain);
		if (!App.getInstance().bookmarks.isEmpty()) {

			for (int i = App.getInstance().bookmarks.size() - 1; i >= 0; i--) {

				HashMap<String, String> hm = App.getInstance().bookmarks.get(i);

				View v = App.getInstance().lInflater.inflate(
						R.layout.bkmhstritem, linl, false);
				// The delete icon carries only the href and the clickable row carries the whole
				// map; deleteListener and goListener read these tags back.
				v.findViewById(R.id.bkmnamedeleteim).setTag(hm.get("href"));
				v.findViewById(R.id.bkmnamedeleteim).setOnClickListener(
						deleteListener);

				v.findViewById(R.id.bkmhstlinl).setTag(hm);
				v.findViewById(R.id.bkmhstlinl)
						.setOnClickListener(goListener);
				((TextView) v.findViewById(R.id.bkmitemnametv)).setText(hm
						.get("name"));

				linl.addView(v);

				if (animate) {
					v.startAnimation(ani);
				}
			}

		} else {
			((TextView) getView().findViewById(R.id.downloadtextviewaddinfo))
					.setText("У вас еще нет закладок");
			getView().findViewById(R.id.downloadtextviewaddinfo).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.downloadtextviewaddinfo)
					.startAnimation(ani);
		}
		((ScrollView) getView().findViewById(R.id.scrollViewdhb)).post(new Runnable()
				{
				   // Posted so the scroll runs after the new rows are laid out, since the offset
				   // can only be reached once the content is that tall; any exception here is
				   // ignored.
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
		
		// If building the list throws, the fragment leaves through MA.back instead of staying on a
		// partial list.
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
		// The offset is read before the rows are removed, because removing them shrinks the
		// content; onStart rebuilds everything from the data.
		scrollY=((ScrollView) getView().findViewById(R.id.scrollViewdhb)).getScrollY();
		linl.removeAllViews();
	}

}
