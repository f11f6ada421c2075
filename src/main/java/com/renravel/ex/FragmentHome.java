/*
 * Home screen whose single click listener dispatches on the view id. Four ids open screens through
 * MA.next (FVIDEOPARITIONS, FDOWNLOAD, FBOOKMARKS, FHISTORY), and three start activities:
 * AboutActivity, an ACTION_VIEW of App.EXHOST, or SelectTheme. onActivityCreated attaches that
 * listener to all seven views and fades in the home layout.
 */
package com.renravel.ex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

public class FragmentHome extends BaseFragment {
	/**
	 * The activity starts are wrapped in try, so a failure such as no app able to open the link is
	 * ignored rather than crashing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.videodirs:
				((MA) getActivity()).next(MA.FVIDEOPARITIONS,
						null, null);
				break;
			case R.id.imdownloads:
				((MA) getActivity()).next(MA.FDOWNLOAD,
						null, null);
				break;
			case R.id.imbookmarks:
				((MA) getActivity()).next(MA.FBOOKMARKS,
						null, null);
				break;
			case R.id.imhist:
				((MA) getActivity()).next(MA.FHISTORY,
						null, null);
				break;
			case R.id.goplay:
				try {
					startActivity(new Intent(App.getInstance(),
							AboutActivity.class));
				} catch (Exception e) {
				}
				break;
			case R.id.goex:
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(App.EXHOST)));
				} catch (Exception e) {
				}
				break;
			case R.id.tvtheme:
				try {
					// App.prevma is set before SelectTheme starts, so it already holds this
					// activity when that screen runs.
					App.getInstance().prevma = (MA) getActivity();
					Intent intt = new Intent(App.getInstance(),
							SelectTheme.class);
					startActivity(intt);

				} catch (Exception ex) {
				}

				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmenthome, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.videodirs)
				.setOnClickListener(clickListener);

		getView().findViewById(R.id.imbookmarks).setOnClickListener(
				clickListener);
		getView().findViewById(R.id.imdownloads).setOnClickListener(
				clickListener);
		getView().findViewById(R.id.imhist).setOnClickListener(clickListener);
		getView().findViewById(R.id.goplay).setOnClickListener(clickListener);
		getView().findViewById(R.id.goex).setOnClickListener(clickListener);
		getView().findViewById(R.id.tvtheme).setOnClickListener(clickListener);

		// The whole home layout fades in each time the activity is created.
		getView().findViewById(R.id.linlayhome)
				.startAnimation(
						AnimationUtils.loadAnimation(App.getInstance(),
								R.anim.alphain));
	}
}
