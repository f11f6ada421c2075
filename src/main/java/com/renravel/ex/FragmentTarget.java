package com.renravel.ex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentTarget extends BaseFragment {

	/**
	 * Item address as given, possibly relative (leading "/"); bookmark and history entries get an
	 * EXHOST-prefixed copy. onSaveInstanceState saves it so onCreate can reload after recreation.
	 */
	String url;
	/**
	 * Ratio of the shown cover width to the item's own width, set by updateTarget only when the
	 * item reports a positive width and height. While it is 0, updateImage draws nothing. Example:
	 * viewWidth 900 gives a 300 px slot; an item 600 wide gives scale 0.5.
	 */
	float scale;
	/**
	 * Last nonzero width seen by the layout listener. 0 means nothing is built yet, and onStop
	 * resets it to force a rebuild.
	 */
	int viewWidth;
	/**
	 * Scroll position saved in onStop and restored after updateTarget rebuilds the rows.
	 */
	int scrollY;
	
	/**
	 * Leaves url null; onCreate then takes url from the saved state bundle when there is one.
	 */
	public FragmentTarget(){
		
	}
	
	public FragmentTarget(String url) {
		this.url = url;
	}

	/**
	 * Shows the bookmark icon only while an item is loaded. It picks the filled or empty icon by
	 * whether url is already bookmarked, and light or dark drawables by the THEME preference; any
	 * THEME other than 0 or 1 leaves the image as it was. Needs the fragment's view to exist.
	 */
	public void checkBookm() {
		if (App.getInstance().target != null) {
			getView().findViewById(R.id.imbokm).setVisibility(View.VISIBLE);
			switch (App.getInstance().sp.getInt("THEME", 0)) {
			case 0:
				if (App.getInstance().containsSoBookmark(url)) {
					((ImageView) getView().findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.bokmadded));
				} else
					((ImageView) getView().findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.bokmnotadded));
				break;
			case 1:
				if (App.getInstance().containsSoBookmark(url)) {
					((ImageView) getView().findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.bokmaddeddark));
				} else
					((ImageView) getView().findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.bokmnotaddeddark));
				break;
			}
		} else
			getView().findViewById(R.id.imbokm).setVisibility(View.GONE);
	}

	/**
	 * The reviews button's tag is the reviews href set in updateTarget; a click opens the MA.FRES
	 * screen with it.
	 */
	View.OnClickListener buttonResClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((MA) getActivity()).next(MA.FRES, (String) v.getTag(), null);
		}
	};

	View.OnClickListener torrentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			HashMap<String, String> hm = (HashMap<String, String>) v.getTag();
			DownloadItem di = new DownloadItem();
			di.setTitle(hm.get("title"));
			String url = hm.get("torrent");
			// Relative links get the host, e.g. "/f.torrent" becomes App.EXHOST + "/f.torrent", so
			// the duplicate check compares absolute hrefs.
			if (url.startsWith("/")) {
				url = App.EXHOST + url;
			}
			di.setHref(url);
			if (App.getInstance().containsSoDownload(di.getHref())) {
				App.getInstance().showToast("Файл уже есть в загрузках");
			} else {
				di.setType(hm.get("type"));
				// Only one pending item is kept; a second click before startDownload replaces the
				// first.
				toDownload = di;
				// 333: request code of the folder picker
				getActivity().startActivityForResult(new Intent(App.getInstance(), ActivitySelFolder.class), 333);
			}

		}
	};

	/**
	 * Toggles the bookmark for url. On removal, an exception from deleteBookmark is swallowed and
	 * skips the toast. On adding, the entry goes to both the in-memory list and downloadSaver.
	 * Either way checkBookm redraws the icon.
	 */
	View.OnClickListener bokmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (App.getInstance().containsSoBookmark(url)) {
				try {
					App.getInstance().deleteBookmark(url);
					App.getInstance().showToast("Закладка удалена");
				} catch (Exception e) {
				}
			} else {
				HashMap<String, String> bkm = new HashMap<String, String>();
				String href = url;
				if (href.startsWith("/")) {
					href = App.EXHOST + href;
				}
				bkm.put("href", href);
				// Needs a loaded item; the icon is visible only then (see checkBookm).
				bkm.put("name", App.getInstance().target.getName());
				bkm.put("type", FragmentBookmarks.TARGETTYPE);
				bkm.put("pages", "0");
				App.getInstance().bookmarks.add(bkm);
				App.getInstance().DS.downloadSaver.addBookmark(bkm);
				App.getInstance().showToast("Закладка добавлена");
			}
			checkBookm();
		}
	};

	/**
	 * Handles two buttons. targetfileplaylight plays the playlist entry at index "play";
	 * targetfileplaybtn uses the file's "hrefload". Media opens in an external viewer through
	 * ACTION_VIEW, and each launch that does not throw sets addtohistory, which drives the
	 * counters and the history entry below.
	 */
	View.OnClickListener playListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			HashMap<String, String> hm = (HashMap<String, String>) arg0.getTag();
			boolean addtohistory = false;
			if (arg0.getId() == R.id.targetfileplaylight) {
				try {
					// A missing, non-numeric or out-of-range "play" throws; the catch leaves
					// addtohistory false, so nothing is counted.
					String fullUrl = App.getInstance().target.getPlaylist().get(Integer.parseInt(hm.get("play"))).get("url");
					if (fullUrl.startsWith("/")) {
						fullUrl = App.EXHOST + fullUrl;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(fullUrl), "video/mp4");

					// An empty type falls back to the title, so a file extension decides. Matching
					// in this branch uses the text as given, without lowercasing.
					String type = hm.get("type");
					if ((type == null) || (type.equals(""))) {
						type = hm.get("title");
					}
					if (type != null) {
						if (type.contains("mp3") || type.contains("aac") || type.contains("wmv") || type.contains("wav"))
							intent.setDataAndType(Uri.parse(fullUrl), "audio/mpeg");
					}
					addtohistory = true;
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					addtohistory = false;
				}
			}
			if (arg0.getId() == R.id.targetfileplaybtn) {
				String type = hm.get("type");
				if ((type == null) || (type.equals(""))) {
					type = hm.get("title");
				}
				if (type != null) {
					type = type.toLowerCase();
					// The video and audio checks are independent, so a type matching both lists,
					// such as "video/x-ms-wmv", starts a video intent and then an audio intent.
					if (type.contains("video") || type.contains("avi") || type.contains("mpeg") || type.contains("mpg") || type.contains("mp4") || type.contains("flv") || type.contains("matroska") || type.contains("mkv") || type.contains("m2ts") || type.contains("mov") || type.contains("vob")) {
						try {
							String u = hm.get("hrefload");
							if (u.startsWith("/")) {
								u = App.EXHOST + u;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(u), "video/mp4");
							addtohistory = true;
							startActivity(intent);
						} catch (Exception e) {
							addtohistory = false;
						}
					}
					if (type.contains("audio") || type.contains("mp3") || type.contains("wmv") || type.contains("wav") || type.contains("aac")) {
						try {
							String u = hm.get("hrefload");
							if (u.startsWith("/")) {
								u = App.EXHOST + u;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(u), "audio/mpeg");
							addtohistory = true;
							startActivity(intent);
						} catch (Exception e) {
							addtohistory = false;
						}
					}
					// Images open in an in-app screen (MA.FIMAGE) and are not counted as plays.
					if (type.contains("jpeg") || type.contains("jpg") || type.contains("png") || type.contains("gif") || type.contains("bmp")) {
						String url = hm.get("hrefload");
						if (url.startsWith("/")) {
							url = App.EXHOST + url;
						}
						addtohistory = false;
						((MA) getActivity()).next(MA.FIMAGE, url, null);
					}
				}
			}
			if (addtohistory) {
				// play counters decide when to prompt for a market rating or a donation
				SharedPreferences.Editor editor = App.getInstance().sp.edit();
				int numViews = App.getInstance().sp.getInt("NUM", 0);
				int numDone = App.getInstance().sp.getInt("NUMDON", 0);
				numViews++;
				numDone++;
				if ((numViews % 30) == 0) {
					if (App.getInstance().sp.getBoolean("COMINMARKETFIRST", true)) {
						App.getInstance().tomarket = true;
						editor.putBoolean("TOMARKET", true);
					}
				}
				if ((numDone % 100 == 0) || (numDone == 36)) {
					App.getInstance().todonat = true;
					editor.putBoolean("TODONAT", true);
				}
				editor.putInt("NUMDON", numDone);
				editor.putInt("NUM", numViews);
				editor.commit();
				// A history entry needs the item's name, so it is skipped if the item has already
				// been released. The date is a medium date-time string in the default locale.
				if (App.getInstance().target != null) {
					HashMap<String, String> him = new HashMap<String, String>();
					him.put("name", App.getInstance().target.getName());
					String href = url;
					if (href.startsWith("/")) {
						href = App.EXHOST + href;
					}
					him.put("href", href);
					String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(System.currentTimeMillis());
					him.put("date", date);
					App.getInstance().addHistory(him);
				}
			}
		}
	};
	/**
	 * The light download button takes its URL from the playlist entry at index "play"; every other
	 * button uses "hrefload". After that it follows the same duplicate check and folder-picker
	 * step as torrentListener. A bad index or missing key throws here uncaught.
	 */
	View.OnClickListener downloadListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			HashMap<String, String> hm = (HashMap<String, String>) v.getTag();
			DownloadItem di = new DownloadItem();
			di.setTitle(hm.get("title"));
			String url;
			if (v.getId() != R.id.targetfiledownlightbtn)
				url = hm.get("hrefload");
			else
				url = App.getInstance().target.getPlaylist().get(Integer.parseInt(hm.get("play"))).get("url");
			if (url.startsWith("/")) {
				url = App.EXHOST + url;
			}
			di.setHref(url);
			if (App.getInstance().containsSoDownload(di.getHref())) {
				App.getInstance().showToast("Файл уже есть в загрузках");
			} else {
				di.setType(hm.get("type"));
				toDownload = di;
				getActivity().startActivityForResult(new Intent(App.getInstance(), ActivitySelFolder.class), 333);

			}

		}
	};
	/**
	 * The pending download between a click and startDownload; null when none.
	 */
	DownloadItem toDownload;
	
	public void startDownload()
	{
		if (toDownload != null) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				App.getInstance().showToast("Ошибка: карта памяти недоступна");
			} else {
				String folder = App.getInstance().sp.getString("NEWFOLDER", "");
				toDownload.setFilename(folder + "/" + fileName(toDownload.getTitle()));
				App.getInstance().DS.addToDownloads(toDownload);
				toDownload = null;
			}
		}
	}

	/**
	 * Replaces both kinds of slash so a title cannot add directory levels, and turns a whole name
	 * of "." or ".." into "_" or "__". A null title returns null, which string concatenation in
	 * startDownload turns into "null".
	 */
	private static String fileName(String title) {
		if (title == null) {
			return null;
		}
		String name = title.replace('/', '_').replace('\\', '_');
		if (name.equals(".") || name.equals("..")) {
			name = name.replace('.', '_');
		}
		return name;
	}

	/**
	 * Resets the shared item state so the next item screen starts from the progress state, and
	 * calls cancel() on exservice.currentTG if one is set.
	 */
	@Override
	public void onDestroy() {
		App.getInstance().target = null;
		App.getInstance().badTarget = false;
		App.getInstance().imageForTarget = null;
		if (App.getInstance().exservice.currentTG != null) {
			App.getInstance().exservice.currentTG.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
	}

	/**
	 * Chooses among three states: item loaded (build it), load failed (error text), or still
	 * loading (progress bar). Then it draws the cover if it has already arrived. Needs the view.
	 */
	public void check() {
		if (App.getInstance().target != null) {
			updateTarget();
		} else if (App.getInstance().badTarget) {
			getView().findViewById(R.id.tverrortarget).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.pbtarget).setVisibility(View.GONE);
			getView().findViewById(R.id.targetlinlayoutfiles).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.tverrortarget).setVisibility(View.GONE);
			getView().findViewById(R.id.pbtarget).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.targetlinlayoutfiles).setVisibility(View.GONE);
		}
		if (App.getInstance().imageForTarget != null) {
			updateImage();
		}
	}

	/**
	 * Publishes this fragment in App.frtarget while started; onStop clears it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		App.getInstance().frtarget = this;
		checkBookm();
	}

	/**
	 * Clears the file rows and App.ivs. Zeroing viewWidth makes the next layout pass call check()
	 * again and rebuild. scrollY is kept for updateTarget to restore.
	 */
	@Override
	public void onStop() {
		super.onStop();
		App.getInstance().frtarget = null;
		// The position must be read before the rows are removed, since emptying the list shrinks
		// the scroll range.
		ScrollView scr = (ScrollView) getView().findViewById(R.id.scrollViewtarget);
		scrollY=scr.getScrollY();
		((LinearLayout) getView().findViewById(R.id.targetlinlayoutfiles)).removeAllViews();
		App.getInstance().ivs.clear();
		viewWidth=0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmenttarget, null);
	}

	/**
	 * Wires the header buttons and hides the content container ll until the first build shows it.
	 * If any lookup fails, the screen goes back.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getView().findViewById(R.id.imback).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((MA) getActivity()).back();

				}
			});
			getView().findViewById(R.id.imdownload).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((MA) getActivity()).next(MA.FDOWNLOAD, null, null);

				}
			});
			getView().findViewById(R.id.imbokm).setOnClickListener(bokmListener);
			getView().findViewById(R.id.tverrortarget).setVisibility(View.GONE);
			// rebuild the content whenever the fragment's width changes
			getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// The listener can fire after the view is gone. A width of 0 (not yet
					// measured) is ignored, and an unchanged width is ignored so ordinary
					// relayouts don't rebuild; rotating from 480 to 800 px rebuilds with the new
					// third.
					if (getView() != null) {
						int width = getView().getWidth();
						if ((width != 0) && (width != viewWidth)) {
							viewWidth = width;
							check();
						}
					}

				}
			});
			getView().findViewById(R.id.ll).setVisibility(View.GONE);
		} catch (Exception e) {
			((MA) getActivity()).back();
		}
	}

	/**
	 * Starts loading the item; a saved url wins over the constructor's. Any failure goes back.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if (savedInstanceState != null) {
				url = savedInstanceState.getString("url");
			}
			App.getInstance().exservice.getTarget(url);
		} catch (Exception e) {
			((MA) getActivity()).back();
		}
	}

	/**
	 * Builds the screen from the loaded item. Any exception, such as a non-numeric thumbnail size,
	 * falls to the catch and shows the error text over whatever was built.
	 */
	public void updateTarget() {
		try {
			getView().findViewById(R.id.pbtarget).setVisibility(View.GONE);
			if (!App.getInstance().badTarget) {
				EXItem ex = App.getInstance().target;
				ArrayList<HashMap<String, String>> files = ex.getFiles();
				LinearLayout ll = (LinearLayout) getView().findViewById(R.id.targetlinlayoutfiles);
				// Both the first layout and the load's completion message build the rows, so
				// each build replaces the rows and App.ivs of the last one.
				ll.removeAllViews();
				App.getInstance().ivs.clear();
				ImageView iv = (ImageView) getView().findViewById(R.id.targetleftim);
				// Cover slot is a third of the view width, capped at the item's width. Example:
				// viewWidth 1080 gives 360; an item of 200x300 caps it to 200, so scale is 1.0 and
				// the height is 300. With no positive size, scale keeps its earlier value.
				int ww = viewWidth / 3;
				iv.setVisibility(View.GONE);
				if ((ex.getW() > 0) && (ex.getH() > 0)) {
					if (ww > ex.getW())
						ww = ex.getW();
					scale = (float) ww / (float) ex.getW();
					iv.setMaxWidth(ww);
					iv.setMinimumWidth(ww);
					iv.setMaxHeight((int) (ex.getH() * scale));
					iv.setMinimumHeight((int) (ex.getH() * scale));
				}
				iv.setVisibility(View.INVISIBLE);
				((TextView) getView().findViewById(R.id.targettvname)).setText(ex.getName());
				((TextView) getView().findViewById(R.id.targettvdate)).setText(ex.getDate());
				// A cover narrower than a third of the width uses targetdesc2, otherwise
				// targettvdesc. Example: with viewWidth 900, a width of 200 picks targetdesc2 and
				// 400 picks targettvdesc; a width of 0 also picks targetdesc2.
				if (ex.getW() < viewWidth / 3) {
					getView().findViewById(R.id.targettvdesc).setVisibility(View.GONE);
					getView().findViewById(R.id.targetdesc2).setVisibility(View.VISIBLE);
					((TextView) getView().findViewById(R.id.targetdesc2)).setText(ex.getDescription());
				} else {
					getView().findViewById(R.id.targetdesc2).setVisibility(View.GONE);
					getView().findViewById(R.id.targettvdesc).setVisibility(View.VISIBLE);
					((TextView) getView().findViewById(R.id.targettvdesc)).setText(ex.getDescription());
				}
				if (App.getInstance().target.getResponsesCount() != null) {
					getView().findViewById(R.id.targetresbtn).setVisibility(View.VISIBLE);
					((Button) getView().findViewById(R.id.targetresbtn)).setText("Отзывов: " + App.getInstance().target.getResponsesCount());
					getView().findViewById(R.id.targetresbtn).setTag(App.getInstance().target.getHrefresponses());
					getView().findViewById(R.id.targetresbtn).setOnClickListener(buttonResClickListener);
				} else
					getView().findViewById(R.id.targetresbtn).setVisibility(View.GONE);
				// One row per file map. A "play" key marks a playlist entry, which gets the light
				// play and download buttons; other rows hide them.
				for (int i = 0; i < files.size(); i++) {
					View v = App.getInstance().lInflater.inflate(R.layout.targetfile, ll, false);
					HashMap<String, String> hm = files.get(i);
					((TextView) v.findViewById(R.id.targetfiletitle)).setText(hm.get("title"));
					((TextView) v.findViewById(R.id.targetfiletvlength)).setText(hm.get("length"));
					((TextView) v.findViewById(R.id.targetfiletvtype)).setText(hm.get("type"));
					if (hm.containsKey("play")) {
						v.findViewById(R.id.targetfileplaylight).setTag(hm);
						v.findViewById(R.id.targetfileplaylight).setOnClickListener(playListener);
						v.findViewById(R.id.targetfiledownlightbtn).setTag(hm);
						v.findViewById(R.id.targetfiledownlightbtn).setOnClickListener(downloadListener);
					} else {
						v.findViewById(R.id.targetfileplaylight).setVisibility(View.GONE);
						v.findViewById(R.id.targetfileplaylight).setClickable(false);
						v.findViewById(R.id.targetfiledownlightbtn).setVisibility(View.GONE);
						v.findViewById(R.id.targetfiledownlightbtn).setClickable(false);
						v.findViewById(R.id.targetfiletvlight).setVisibility(View.GONE);
					}
					v.findViewById(R.id.targetfileplaybtn).setVisibility(View.GONE);
					// The same title fallback and lowercased matching as playListener decide
					// whether targetfileplaybtn shows. Image types reuse it with a view icon
					// chosen by THEME.
					String type = hm.get("type");
					if ((type == null) || (type.equals(""))) {
						type = hm.get("title");
					}
					if (type != null) {
						type = type.toLowerCase();
						if (type.contains("video") || type.contains("avi") || type.contains("mp4") || type.contains("mpeg") || type.contains("mpg") || type.contains("mkv") || type.contains("matroska") || type.contains("flv") || type.contains("m2ts") || type.contains("mov") || type.contains("vob")) {
							v.findViewById(R.id.targetfileplaybtn).setVisibility(View.VISIBLE);
							v.findViewById(R.id.targetfileplaybtn).setTag(hm);
							v.findViewById(R.id.targetfileplaybtn).setOnClickListener(playListener);
						}
						if (type.contains("jpeg") || type.contains("jpg") || type.contains("png") || type.contains("gif") || type.contains("bmp")) {
							switch (App.getInstance().sp.getInt("THEME", 0)) {
							case 0:
								((ImageView) v.findViewById(R.id.targetfileplaybtn)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.view));
								break;
							case 1:
								((ImageView) v.findViewById(R.id.targetfileplaybtn)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.viewdark));
								break;
							}
							v.findViewById(R.id.targetfileplaybtn).setVisibility(View.VISIBLE);
							v.findViewById(R.id.targetfileplaybtn).setTag(hm);
							v.findViewById(R.id.targetfileplaybtn).setOnClickListener(playListener);
						}
					}
					// Each file with an "image" key has its thumbnail registered through newIVC,
					// and updateThumbs pairs App.ivs with App.targetthumbs by position. "width"
					// and "height" must parse as integers.
					iv = (ImageView) v.findViewById(R.id.targetfilethumbs);
					iv.setVisibility(View.GONE);
					if (hm.get("image") != null) {
						iv.setTag(hm.get("image"));
						iv.setVisibility(View.INVISIBLE);
						if (hm.get("width") != null) {
							iv.setMinimumWidth(Integer.parseInt(hm.get("width")));
							iv.setMaxWidth(Integer.parseInt(hm.get("width")));
						}
						if (hm.get("height") != null) {
							iv.setMinimumHeight(Integer.parseInt(hm.get("height")));
							iv.setMaxHeight(Integer.parseInt(hm.get("height")));
						}
						App.getInstance().newIVC(iv);
					}
					// The row's thumbnail is also its torrent link; a row without a torrent keeps it
					// hidden until its bitmap arrives.
					if (hm.containsKey("torrent")) {
						iv.setTag(hm);
						iv.setOnClickListener(torrentListener);
					} else {
						iv.setVisibility(View.GONE);
						iv.setClickable(false);
					}
					v.findViewById(R.id.targetfiledownbtn).setTag(hm);
					v.findViewById(R.id.targetfiledownbtn).setOnClickListener(downloadListener);
					ll.addView(v);
				}
				// The scroll restore is posted so it runs after the new rows are laid out, when
				// the saved offset is within range.
				ll.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.ll).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.ll).startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
				((ScrollView) getView().findViewById(R.id.scrollViewtarget)).post(new Runnable() {

					@Override
					public void run() {
						try {
							((ScrollView) getView().findViewById(R.id.scrollViewtarget)).scrollTo(0, scrollY);
						} catch (Exception e) {

						}

					}
				});
			} else {
				getView().findViewById(R.id.tverrortarget).setVisibility(View.VISIBLE);
			}
			// Bitmaps that arrived before this build are applied now.
			checkBookm();
			updateThumbs();
			updateImage();
		} catch (Exception e) {
			// An item that can't be shown whole shows the error text.
			getView().findViewById(R.id.tverrortarget).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Entry i of targetthumbs holds its bitmap under Integer key i and goes to the view at ivs
	 * index i. The visible flag keeps each view from being set and faded twice. Any exception,
	 * such as ivs being shorter, ends the pass silently.
	 */
	public void updateThumbs() {
		try {
			if (App.getInstance().targetthumbs != null) {
				for (int i = 0; i < App.getInstance().targetthumbs.size(); i++) {
					HashMap<Integer, Bitmap> hm = App.getInstance().targetthumbs.get(i);
					if ((hm.get(i) != null) && (!App.getInstance().ivs.get(i).visible)) {
						App.getInstance().ivs.get(i).iv.setImageBitmap(hm.get(i));
						App.getInstance().ivs.get(i).iv.setVisibility(View.VISIBLE);
						App.getInstance().ivs.get(i).visible = true;
						App.getInstance().ivs.get(i).iv.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Scales App.imageForTarget by scale into a new bitmap, e.g. 600x900 at 0.5 gives 300x450.
	 * With scale 0 the cover stays as it is.
	 */
	public void updateImage() {
		if (App.getInstance().imageForTarget != null) {

			ImageView iv = (ImageView) getView().findViewById(R.id.targetleftim);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			if (scale != 0) {
				Bitmap res = Bitmap.createBitmap(App.getInstance().imageForTarget, 0, 0, App.getInstance().imageForTarget.getWidth(), App.getInstance().imageForTarget.getHeight(), matrix, false);
				iv.setImageBitmap(res);
				iv.setVisibility(View.VISIBLE);
				iv.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
			}
		}
	}
}
