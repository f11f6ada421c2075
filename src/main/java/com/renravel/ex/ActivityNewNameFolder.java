/*
 * Dialog screen that asks for a name and hands it back to the caller through the activity result,
 * styled from the saved THEME preference. The OK button returns the text with RESULT_OK, and selno
 * returns RESULT_CANCELED.
 */
package com.renravel.ex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

public class ActivityNewNameFolder extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme has to run before setContentView so the style reaches the inflated views. THEME
		// 0 picks the white dialog style, 1 the dark one, and any other value keeps the default
		// theme.
		int newscheme = App.getInstance().sp.getInt("THEME", 0);
		switch (newscheme) {
		case 0:
			setTheme(R.style.EXDLGWhite);
			break;
		case 1:
			setTheme(R.style.EXDLGDark);
			break;
		default:
			break;
		}
		setContentView(R.layout.dlgnewnamefolder);
		final EditText et = (EditText) findViewById(R.id.selet);
		// Clears the field each time the screen is created.
		et.setText("");
		Animation ani = AnimationUtils.loadAnimation(App.getInstance(),
				R.anim.alphain);
		findViewById(R.id.selok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("NAME", et.getEditableText().toString());
				// The typed text goes back under "NAME" as it stands, even when empty.
				setResult(RESULT_OK, i);
				ActivityNewNameFolder.this.finish();
			}
		});
		findViewById(R.id.selno).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No intent is attached.
				setResult(RESULT_CANCELED);
				ActivityNewNameFolder.this.finish();
			}
		});
		findViewById(R.id.selll).startAnimation(ani);
	}
}
