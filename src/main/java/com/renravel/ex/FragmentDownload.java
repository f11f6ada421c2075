/*
 * Shows the download queue DS.downloads as rows, newest first, and offers per-row context-menu
 * actions, a pause/resume toggle, a count spinner from 0 to 10 saved under NUMDOWNS, and
 * clear-all. onStart registers the fragment in App.frdown, sets the toggle icon and builds the
 * rows. onStop clears frdown, saves the scroll offset, detaches each item's bound view and drops
 * the rows. Context menus work in two steps: onCreateContextMenu records the chosen item's index
 * in mCallerPos, and onContextItemSelected acts on that index.
 */
package com.renravel.ex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FragmentDownload extends BaseFragment {

	/**
	 * Context-menu item ids; CM_CANCEL has no case in onContextItemSelected, so choosing it only
	 * closes the menu.
	 */
	public static final int CM_CLEAR = 8;

	public static final int CM_DELETEWITHFILE = 9;
	public static final int CM_PLAY = 10;
	public static final int CM_CANCEL = 11;
	/**
	 * Index in DS.downloads of the item whose menu is open; it is set to -1 once an item is
	 * chosen.
	 */
	int mCallerPos;
	Spinner spinner;
	LinearLayout linl;

	int scrollY;

	ImageView bresstop;

	/**
	 * A plain tap on the more icon opens the context menu that makeList registered for that icon.
	 */
	View.OnClickListener moreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			v.showContextMenu();
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			// The tag is the row's item, set in makeList; its index in DS.downloads is taken now, as
			// removals shift it. It is kept in mCallerPos because onContextItemSelected gets no
			// view. Any exception stops filling the menu.
			mCallerPos = App.getInstance().DS.downloads.indexOf(v.getTag());
			DownloadItem di = App.getInstance().DS.downloads.get(mCallerPos);
			String name = di.getTitle();
			// The header is capped at 40 characters, e.g. a 55-character title shows only its
			// first 40.
			if (name.length() > 40) {
				name = name.substring(0, 40);
			}
			menu.setHeaderTitle(name);

			File f = new File(di.getFilename());
			String type = di.getType();
			Log.w("ex", type);
			// Play is only offered for an existing file. For media types, matched by substring on
			// the type, so "video/mp4" matches more than one test, the file must be over 150000
			// bytes; for any other type the download must be DONE.
			if (f.exists()) {
				if (type.contains("video") || type.contains("avi")
						|| type.contains("mpeg") || type.contains("mpg")
						|| type.contains("mp4") || type.contains("flv")
						|| type.contains("mp3") || type.contains("m2ts")
						|| type.contains("matroska") || type.contains("wav")
						|| type.contains("wmv") || type.contains("aac")
						|| type.contains("mov") || type.contains("vob")) {
					if (f.length() > 150000) {
						menu.add(0, CM_PLAY, 0, "Играть");
					}
				} else {
					if (di.getStatus() == DownloadItem.Status.DONE) {
						menu.add(0, CM_PLAY, 0, "Просмотр");
					}
				}
			}
			// Removing from the list is always offered, and deleting with the file only when the
			// file exists; the order values keep these items below play.
			menu.add(0, CM_CLEAR, 1, "Удалить из списка");
			if (f.exists()) {
				menu.add(0, CM_DELETEWITHFILE, 2, "Удалить с файлом");
			}

			menu.add(0, CM_CANCEL, 3, "Отмена");
		} catch (Exception e) {
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		try {
			// The item is fetched by the saved index; if mCallerPos is -1 or out of range, get
			// throws and the catch skips every action.
			DownloadItem di = App.getInstance().DS.downloads.get(mCallerPos);
			mCallerPos = -1;
			switch (item.getItemId()) {
			case CM_CLEAR:
				// The row is found through the view the item holds, so getBindview must not be
				// null here; DS.removeThis then drops the item itself.
				linl.removeView(di.getBindview().bindView);
				App.getInstance().DS.removeThis(di);
				break;
			case CM_DELETEWITHFILE:
				linl.removeView(di.getBindview().bindView);
				File f = new File(di.getFilename());
				if (f.exists()) {
					f.delete();
				}
				App.getInstance().DS.removeThis(di);
				break;

			case CM_PLAY:
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// The file is handed to any app that can view its type; when none can,
				// startActivity throws and the catch ignores it.
				intent.setDataAndType(Uri.fromFile(new File(di.getFilename())),
						di.getType());
				startActivity(intent);
				break;
			}
		} catch (Exception ex) {
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmentdownload, null);
	}

	/**
	 * The icon follows DS.userstop and the THEME preference: stopped shows a play icon and running
	 * shows a pause icon, with dark variants for theme 1. Any other theme value leaves the icon
	 * unchanged.
	 */
	public void checkResStopButtons() {
		switch (App.getInstance().sp.getInt("THEME", 0)) {
		case 0:
			if (App.getInstance().DS.userstop) {
				bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.play));

			} else {
				bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.pausedown));
			}
			break;
		case 1:
			if (App.getInstance().DS.userstop) {
				bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.playdark));

			} else {
				bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.pausedowndark));
			}
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bresstop = (ImageView) getView().findViewById(R.id.downresstop);
		// After resuming or stopping, checkResStopButtons re-reads userstop so the icon shows the
		// new state.
		bresstop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (App.getInstance().DS.userstop) {

					App.getInstance().DS.resumeDownload();
				} else {
					App.getInstance().DS.stopDownload();
				}
				checkResStopButtons();
			}
		});

		getView().findViewById(R.id.imback).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MA ma = (MA) getActivity();
						ma.back();
					}
				});

		spinner = (Spinner) getView().findViewById(R.id.downspcount);
		final ArrayList<String> items = new ArrayList<String>();
		// The spinner offers 0 to 10 and starts at the saved NUMDOWNS, default 2; a stored value
		// outside that range leaves position 2, e.g. 15 shows 2.
		int selected = App.getInstance().sp.getInt("NUMDOWNS", 2);
		int spposition = 2;
		for (int i = 0; i < 11; i++) {
			if (selected == (i)) {
				spposition = i;
			}
			items.add(String.valueOf(i));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, items);
		spinner.setAdapter(adapter);
		spinner.setSelection(spposition);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Recolors the selected text shown in the closed spinner to suit the theme; if
					// that child is missing or is not a TextView, the catch skips the recolor.
					switch (App.getInstance().sp.getInt("THEME", 0)) {
					case 0:
						((TextView) parent.getChildAt(0)).setTextColor(Color
								.rgb(0, 0, 0));
						break;
					case 1:
						((TextView) parent.getChildAt(0)).setTextColor(Color.rgb(249, 249, 249));
						break;
					}

				} catch (Exception ex) {
				}

				// Since items hold "0" to "10" in order, count always equals position. It is saved
				// with commit, which writes synchronously, before DS.fillNumDownloads is called.
				int count = Integer.parseInt(items.get(position));
				SharedPreferences.Editor e = App.getInstance().sp.edit();

				e.putInt("NUMDOWNS", count);
				e.commit();
				App.getInstance().DS.fillNumDownloads();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		linl = (LinearLayout) getView().findViewById(R.id.downloadlinlayout);
		getView().findViewById(R.id.imclearall).setOnClickListener(
				clearAllListener);
	}

	View.OnClickListener clearAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MA ma = (MA) getActivity();
			ma.request(FragmentDownload.this);
		}
	};

	/**
	 * DS is emptied before the rows are removed and rebuilt; any exception on the way is
	 * swallowed.
	 */
	@Override
	public void clearAll() {
		try {
			App.getInstance().DS.clearAll();
			linl.removeAllViews();
			makeList();
		} catch (Exception ex) {
		}
	}

	/**
	 * Rows are built from the last item to the first. Each more icon is tagged with its
	 * DownloadItem, which onCreateContextMenu looks up with indexOf, and is registered for the
	 * context menu. Constructing DownloadItemView with the item and the row is the only step that
	 * links them here, and that object is not kept.
	 */
	public void makeList() {
		Animation ani = AnimationUtils.loadAnimation(App.getInstance(),
				R.anim.alphain);
		getView().findViewById(R.id.downloadtextviewaddinfo).setVisibility(
				View.GONE);
		for (int i = App.getInstance().DS.downloads.size() - 1; i >= 0; i--) {
			DownloadItem di = App.getInstance().DS.downloads.get(i);
			View v = App.getInstance().lInflater.inflate(R.layout.downloaditem,
					linl, false);

			v.findViewById(R.id.downmore).setTag(di);
			v.findViewById(R.id.downmore).setOnClickListener(moreListener);
			registerForContextMenu(v.findViewById(R.id.downmore));
			v.startAnimation(ani);
			linl.addView(v);
			new DownloadItemView(di, v);
		}
		// The info text is hidden at the start and made visible only for an empty queue, but its
		// text is set and its animation started either way.
		if (App.getInstance().DS.downloads.isEmpty()) {
			getView().findViewById(R.id.downloadtextviewaddinfo)
					.setVisibility(View.VISIBLE);
		}
		((TextView) getView().findViewById(R.id.downloadtextviewaddinfo))
				.setText("Загрузок нет");
		getView().findViewById(R.id.downloadtextviewaddinfo)
				.startAnimation(ani);
		((ScrollView) getView().findViewById(R.id.scrollViewdhb)).post(new Runnable()
				{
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
		// App.frdown refers to this fragment only between onStart and onStop.
		App.getInstance().frdown = this;
		checkResStopButtons();
		try {

			makeList();
		} catch (Exception e) {
			MA ma = (MA) getActivity();
			ma.back();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		App.getInstance().frdown = null;
		scrollY=((ScrollView) getView().findViewById(R.id.scrollViewdhb)).getScrollY();
		// Every item's bound view is cleared before the rows go, so no item keeps a reference to a
		// discarded row.
		for (DownloadItem di : App.getInstance().DS.downloads) {
			di.setBindview(null);
		}
		linl.removeAllViews();
	}

}
