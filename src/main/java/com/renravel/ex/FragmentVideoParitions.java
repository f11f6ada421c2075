/*
 * Shows the loaded partitions as a grid of cards, builds the grid again whenever the view width
 * changes, and opens a partition's element list when a card is tapped. Loading and its result live
 * in the App singleton: onCreate starts a load only when App.paritions is null, and
 * App.badparitions marks a failed one. The global layout listener calls check(), which shows the
 * table, an error text or a progress bar. getComplete hides the progress bar and either shows the
 * error or builds the table. Between onStart and onStop the fragment is published as App.frvidpar.
 * The scroll offset is kept across stops so a rebuilt table opens at the same place.
 */
package com.renravel.ex;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentVideoParitions extends BaseFragment {

	/**
	 * Vertical offset of the ScrollView, saved in onStop and applied again after makeTable through
	 * a posted scrollTo.
	 */
	int scrollpos;
	/**
	 * Last nonzero view width the layout listener acted on; 0 means the table has to be built on
	 * the next layout.
	 */
	int width;

	@Override
	public void onDestroy() {
		// A request still held in currentPG is cancelled when the fragment is destroyed.
		if (App.getInstance().exservice.currentPG != null)
			App.getInstance().exservice.currentPG.cancel();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A list already cached in App is reused without a new request; if starting the
			// request throws, the fragment leaves by popping the back stack.
			if (App.getInstance().paritions == null)
				App.getInstance().exservice.getParitions(1);
		} catch (Exception e) {
			((MA) getActivity()).back();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared again in onStop, so App.frvidpar only points at a started instance.
		App.getInstance().frvidpar = this;
		App.getInstance().searchparams = null;
	}

	/**
	 * Picks one of three states: data present builds the table, a failed load fades the error text
	 * in, and anything else means still loading, so the progress bar is shown.
	 */
	public void check() {
		if (App.getInstance().paritions != null) {
			getView().findViewById(R.id.pbvidpars).setVisibility(View.GONE);
			getView().findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);
			makeTable();
		} else if (App.getInstance().badparitions) {
			getView().findViewById(R.id.pbvidpars).setVisibility(View.GONE);
			getView().findViewById(R.id.tverrorvidpar).startAnimation(
					AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
			getView().findViewById(R.id.tverrorvidpar).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);
			getView().findViewById(R.id.pbvidpars).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		App.getInstance().frvidpar = null;
		// onStop saves the scroll offset and clears the rows with width reset to 0, so the next
		// layout pass rebuilds the table.
		scrollpos = ((ScrollView) getView().findViewById(R.id.scrollViewVideoPar)).getScrollY();

		TableLayout tl = (TableLayout) getView().findViewById(R.id.tablevidpar);
		width = 0;
		tl.removeAllViews();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmentvideoparitions, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getView().findViewById(R.id.imback).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((MA) getActivity()).back();
				}
			});

			getView().findViewById(R.id.imdownload).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((MA) getActivity()).next(MA.FDOWNLOAD, null, null);
				}
			});

			getView().findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);

			// Fires on every layout pass but acts only on a real width change: a first pass with
			// width 0 is skipped, 720 triggers check(), a later 720 is ignored, and a rotation to
			// 1280 rebuilds. getView() can be null once the view is gone.
			getView().getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (getView() != null) {
						int tw = getView().getWidth();
						if (tw != 0 && tw != width) {
							width = tw;
							check();
						}
					}
				}
			});

		} catch (Exception e) {
			((MA) getActivity()).back();
		}
	}

	/**
	 * Card width is capped at App.ITEMWIDTH (280) with 40 of spacing per card. For width 1000, iw
	 * 280 and 1000/320 = 3 per row. For width 300, 300/320 = 0, raised to 1. There are never more
	 * than 5 per row.
	 */
	public void makeTable() {
		int iw;
		// Narrow screens shrink the card to leave 40 for spacing, e.g. width 200 gives iw 160 and
		// 200/200 = 1 per row.
		if (width < App.ITEMWIDTH)
			iw = width - 40;
		else
			iw = App.ITEMWIDTH;

		int countinrow = width / (iw + 40);
		if (countinrow == 0)
			countinrow = 1;

		// A wide view that would fit 6 or more cards is limited to 5 per row.
		if (countinrow > 5)
			countinrow = 5;

		TableLayout tl = (TableLayout) getView().findViewById(R.id.tablevidpar);
		// Both the first layout and the load's completion message build the table: start empty.
		tl.removeAllViews();
		TableRow ct = null;
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		int maxh = 0;
		ArrayList<View> views = new ArrayList<View>();
		Animation ani = AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain);
		// A new row starts at each index divisible by countinrow; with 3 per row, 7 items fill
		// rows of 3, 3 and 1.
		for (int i = 0; i < App.getInstance().paritions.size(); i++) {
			if (i % countinrow == 0) {
				ct = new TableRow(App.getInstance());
				ct.setLayoutParams(params);
				ct.setGravity(Gravity.CENTER_HORIZONTAL);
				tl.addView(ct);
			}

			// The row is passed only for layout params; the card is attached by the addView below.
			View view = App.getInstance().lInflater.inflate(R.layout.paritionitem, ct, false);
			TextView tv = ((TextView) view.findViewById(R.id.paritemtvname));
			tv.setText(App.getInstance().paritions.get(i).getName());
			tv.setMaxWidth(iw);
			tv.setMinimumWidth(iw);

			tv = ((TextView) view.findViewById(R.id.paritemtvcount));
			tv.setText(App.getInstance().getString(R.string.itemcount) + " "
					+ App.getInstance().paritions.get(i).getCount() + " ");
			tv.setMaxWidth(iw);
			tv.setMinimumWidth(iw);
			ct.addView(view);
			// The item travels as the tag, so the one shared clickListener serves every card.
			view.setTag(App.getInstance().paritions.get(i));
			view.setOnClickListener(clickListener);
			// All cards share one Animation object, so they fade in together.
			view.startAnimation(ani);
			views.add(view);
			// Measured unconstrained, so the height is the card's natural one.
			view.measure(0, 0);
			if (view.getMeasuredHeight() > maxh)
				maxh = view.getMeasuredHeight();

		}

		// Every card gets the tallest card's height, so cards in a row line up.
		for (View v : views)
			v.setMinimumHeight(maxh);

		((ScrollView) getView().findViewById(R.id.scrollViewVideoPar)).post(new Runnable() {
			@Override
			public void run() {
				try {
					((ScrollView) getView().findViewById(R.id.scrollViewVideoPar)).scrollTo(0, scrollpos);
				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * Hides the progress bar in both outcomes before showing the error or the table.
	 */
	public void getComplete() {
		getView().findViewById(R.id.pbvidpars).setVisibility(View.GONE);
		if (App.getInstance().badparitions) {
			getView().findViewById(R.id.tverrorvidpar).startAnimation(
					AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
			getView().findViewById(R.id.tverrorvidpar).setVisibility(View.VISIBLE);
		} else {
			makeTable();
		}

	}

	/**
	 * Opens FELEMENTS with the item and count / 20 + 1, e.g. count "45" gives 45 / 20 = 2, then 3,
	 * and "0" gives 1. A count that isn't a number throws NumberFormatException.
	 */
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			((MA) getActivity()).next(MA.FELEMENTS,
					(EXItem) v.getTag(),
					Long.parseLong(((EXItem) v.getTag()).getCount()) / 20 + 1);
		}
	};
}
