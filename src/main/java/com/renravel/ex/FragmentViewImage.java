/*
 * Shows one image URL inside a WebView with built-in zoom, on a white or black background chosen
 * by the THEME preference. The URL comes from the constructor, or from the saved "url" entry when
 * the fragment is recreated.
 */
package com.renravel.ex;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;

public class FragmentViewImage extends BaseFragment {

	String url;

	/**
	 * The no-argument constructor is used when the system recreates the fragment; url is then read
	 * back from the saved state.
	 */
	public FragmentViewImage(String url) {
		this.url = url;
	}

	public FragmentViewImage() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmentviewimage, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A saved value replaces the constructor's, so the image survives recreation.
		if (savedInstanceState != null)
			url = savedInstanceState.getString("url");

		getView().findViewById(R.id.imback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MA) getActivity()).back();
			}
		});

		// A path starting with "/" gets App.EXHOST in front, e.g. "/a.jpg" becomes App.EXHOST +
		// "/a.jpg"; full URLs pass unchanged.
		if (url.startsWith("/"))
			url = App.EXHOST + url;

		WebView webView = ((WebView) getView().findViewById(R.id.webViewimage));
		// THEME 0 gives white and 1 gives black; any other value keeps the WebView's default
		// background.
		switch (App.getInstance().sp.getInt("THEME", 0)) {
		case 0:
			webView.setBackgroundColor(Color.WHITE);
			break;

		case 1:
			webView.setBackgroundColor(Color.BLACK);
			break;
		}

		webView.getSettings().setBuiltInZoomControls(true);
		// htmlEncode escapes quotes and angle brackets, so a quote in the URL cannot end the
		// single-quoted src attribute.
		String imgSrcHtml = "<html><img src='" + TextUtils.htmlEncode(url) + "' /></html>";
		webView.loadData(imgSrcHtml, "text/html", "UTF-8");

	}
}
