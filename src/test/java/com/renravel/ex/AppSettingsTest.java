/*
 * Drives the theme picker and the home screen's about and site tiles through MA under Robolectric.
 * Each test replays the intent MA started into the next activity, then checks both the saved
 * preference and its visible result.
 */
package com.renravel.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 14 and 15: the theme, the about screen and the site. */
public class AppSettingsTest extends AppCase {

	@Test
	public void darkThemeIsSavedAndAppliedByRestartingMA() {
		startMA();
		tap(R.id.tvtheme);
		Intent pick = shadowOf(ma).getNextStartedActivity();
		SelectTheme select = Robolectric.buildActivity(SelectTheme.class, pick).setup().get();
		((Spinner) select.findViewById(R.id.spinnerseltheme)).setSelection(1);
		idle();
		// The choice is saved on selection alone, before the apply button is pressed: spinner
		// position 1 is stored as THEME 1.
		assertEquals(1, app.sp.getInt("THEME", 0));
		select.findViewById(R.id.btnapplytheme).performClick();
		assertTrue(ma.isFinishing());
		Intent restart = shadowOf(select).getNextStartedActivity();
		assertEquals(MA.class.getName(), restart.getComponent().getClassName());
		// The new MA is built from the intent SelectTheme started, so it is that fresh activity
		// whose theme is read.
		ma = Robolectric.buildActivity(MA.class, restart).setup().get();
		idle();
		TypedValue background = new TypedValue();
		ma.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// A red channel below 0x40 in the resolved background colour means the background is dark.
		assertTrue(Color.red(background.data) < 0x40);
		tap(R.id.imdownloads);
		// The pause icon on the downloads screen must come from the dark drawable, so the theme
		// reaches fragment views as well.
		assertEquals(R.drawable.pausedowndark, shadowOf(((ImageView) view(R.id.downresstop)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutTileOpensAboutAndSiteTileOpensTheSite() {
		startMA();
		tap(R.id.goplay);
		Intent about = shadowOf(ma).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertTrue(texts(shown.getWindow().getDecorView()).contains(app.getString(R.string.app_name)));
		tap(R.id.goex);
		Intent site = shadowOf(ma).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		// The site tile opens a view intent whose data is exactly App.EXHOST, with nothing added.
		assertEquals(App.EXHOST, site.getDataString());
	}
}
