package com.renravel.ex;

import android.app.Activity;
import android.os.Bundle;

/**
 * The about screen, opened from the home screen's goplay tile.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
