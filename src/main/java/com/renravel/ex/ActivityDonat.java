/*
 * Shows a dialog-style screen from the dlgdonat layout, fades its selll container in with the
 * alphain animation, and closes without setting a result when selno is tapped.
 */
package com.renravel.ex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ActivityDonat extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dlgdonat);
		Animation ani = AnimationUtils.loadAnimation(App.getInstance(),
				R.anim.alphain);
		findViewById(R.id.selno).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.selll).startAnimation(ani);

	}
}
