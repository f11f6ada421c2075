/*
 * Dialog that shows the folder stored under NEWFOLDER and lets the user pick another one. The
 * change button opens FileSystemActivity with request code 100, and the FOLDER string it returns
 * is saved to NEWFOLDER and displayed. OK returns RESULT_OK and cancel returns RESULT_CANCELED,
 * and neither carries data, so callers read the folder from preferences.
 */
package com.renravel.ex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class ActivitySelFolder extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		setContentView(R.layout.dlgselfolder);
		// With no mounted external storage there is nowhere to save, so the screen shows a toast
		// and finishes with RESULT_CANCELED.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			App.getInstance().showToast(
					"Карта памяти недоступна. Загрузка невозможна");
			setResult(RESULT_CANCELED);
			finish();
		}
		((TextView) findViewById(R.id.selfoldername)).setText(App.getInstance().sp.getString(
				"NEWFOLDER", "/ExDOWNLOADS"));
		Animation ani = AnimationUtils.loadAnimation(App.getInstance(),
				R.anim.alphain);
		findViewById(R.id.selok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				setResult(RESULT_OK, i);
				ActivitySelFolder.this.finish();
			}
		});
		findViewById(R.id.selcancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				setResult(RESULT_CANCELED, i);
				ActivitySelFolder.this.finish();
			}
		});
		findViewById(R.id.selchange).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(App.getInstance(), FileSystemActivity.class), 100);
			}
		});
		findViewById(R.id.selll).startAnimation(ani);
	}

	String path;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the change button uses request code 100, and every result still reaches the
		// superclass below.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					 String folder = data.getStringExtra("FOLDER");
					 SharedPreferences.Editor e = App.getInstance().sp.edit();
					 e.putString("NEWFOLDER", folder);
					 // commit writes synchronously, so the label that reads the preference back
					 // shows the new value.
					 e.commit();
					((TextView) findViewById(R.id.selfoldername)).setText(App.getInstance().sp.getString(
							"NEWFOLDER", "/ExDOWNLOADS"));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
