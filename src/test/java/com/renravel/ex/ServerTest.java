/*
 * Checks what the app does with replies from its own server and with its local counters. A message
 * sent in reply to a message request is shown as MA's dialog. Play and download counts set the
 * rating and donation prompts, which later MA starts act on. An uncaught exception is posted as a
 * report. STUB is one server shared by all tests, so message is reset after use and reports are
 * matched by this app's application_id.
 */
package com.renravel.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2, 16 and 17: the server's message, the rating and donation prompts, crash reports. */
public class ServerTest extends AppCase {

	/**
	 * Null when no dialog has been shown; otherwise the dialog's message turned into a String, so
	 * that equals() can compare it.
	 */
	private String lastDialogMessage() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void serverMessageIsShownInMAsDialog() {
		startMA();
		STUB.message = "Вышла новая версия";
		try {
			// After regme(), the stub answers den=mes with DENMES and this text, and MA shows it
			// as a dialog.
			app.exservice.regme();
			waitFor("the message", () -> "Вышла новая версия".equals(lastDialogMessage()));
		} finally {
			// Reset in finally so that requests from later tests get an empty reply.
			STUB.message = null;
		}
		// Showing the message empties app.message, so the same message is not shown twice.
		assertEquals("", app.message);
		app.message = "Второе сообщение";
		// A message set directly on the app reaches MA through the handler's MSGMESSAGE.
		app.h.sendEmptyMessage(App.MSGMESSAGE);
		idle();
		assertEquals("Второе сообщение", lastDialogMessage());
		assertEquals("", app.message);
	}

	@Test
	public void aMessageThatCameWhileMAWasAwayIsShownAtItsNextStart() {
		app.message = "Сообщение";
		startMA();
		assertEquals("Сообщение", lastDialogMessage());
	}

	private void playFilmOne() {
		openItem("Зарубежные сериалы", "Фильм Один");
		((LinearLayout) view(R.id.targetlinlayoutfiles)).getChildAt(0).findViewById(R.id.targetfileplaybtn).performClick();
		idle();
		// Discards the activity start that the play button caused, so later getNextStartedActivity
		// checks see only the starts the prompts cause.
		shadowOf(ma).getNextStartedActivity();
	}

	@Test
	public void thirtiethPlayAsksForARatingAndThirtySixthOpensTheDonationScreenOnce() {
		// Seeded one play short of the rating and donation points, so the single play sets both
		// flags, and each later MA start acts on one of them.
		app.sp.edit().putInt("NUM", 29).putInt("NUMDON", 35).commit();
		playFilmOne();
		assertTrue(app.sp.getBoolean("TOMARKET", false));
		assertTrue(app.sp.getBoolean("TODONAT", false));
		MA next = Robolectric.buildActivity(MA.class).setup().get();
		AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Оцените пожалуйста приложение на Google Play. Спасибо", String.valueOf(shadowOf(rating).getMessage()));
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.renravel.ex", shadowOf(next).getNextStartedActivity().getDataString());
		assertFalse(app.sp.getBoolean("TOMARKET", true));
		MA third = Robolectric.buildActivity(MA.class).setup().get();
		assertEquals(ActivityDonat.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.sp.getBoolean("TODONAT", true));
		MA fourth = Robolectric.buildActivity(MA.class).setup().get();
		assertNull(shadowOf(fourth).getNextStartedActivity());
	}

	@Test
	public void anAcceptedRatingPromptIsNotSetAgainButADeclinedOneIs() {
		// With COMINMARKETFIRST false, the play at NUM 59 sets no rating prompt; with it true, the
		// play at NUM 89 does.
		app.sp.edit().putInt("NUM", 59).putBoolean("COMINMARKETFIRST", false).commit();
		playFilmOne();
		assertFalse(app.tomarket);
		app.sp.edit().putInt("NUM", 89).putBoolean("COMINMARKETFIRST", true).commit();
		((LinearLayout) view(R.id.targetlinlayoutfiles)).getChildAt(0).findViewById(R.id.targetfileplaybtn).performClick();
		assertTrue(app.tomarket);
		Robolectric.buildActivity(MA.class).setup();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(app.sp.getBoolean("TOMARKET", true));
		assertTrue(app.sp.getBoolean("COMINMARKETFIRST", false));
	}

	@Test
	public void finishedDownloadsCountTowardsThePrompts() {
		// A finished download moves NUMDON from 99 to 100 and sets both prompts, as a play does.
		app.sp.edit().putInt("NUM", 29).putInt("NUMDON", 99).commit();
		DownloadItem di = queue("nash.mp4", "/load/2011");
		waitFor("the download's count", () -> app.sp.getInt("NUMDON", 0) == 100);
		assertEquals(DownloadItem.Status.DONE, di.getStatus());
		assertTrue(app.sp.getBoolean("TOMARKET", false));
		assertTrue(app.sp.getBoolean("TODONAT", false));
	}

	@Test
	public void anUncaughtExceptionIsReportedToTheAppServer() throws Exception {
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash for the report");
		});
		crash.start();
		crash.join();
		// Reports are matched by this app's application_id because the shared stub keeps every
		// report from earlier tests.
		waitFor("the report", () -> STUB.errors.stream().anyMatch(e -> app.application_id.equals(e.get("i"))));
		Map<String, String> report = STUB.errors.stream().filter(e -> app.application_id.equals(e.get("i"))).findFirst().get();
		// te begins with the exception's toString(); ver, num and handled are other fields of the
		// report form.
		assertTrue(report.get("te").startsWith("java.lang.IllegalStateException: crash for the report"));
		assertEquals("1.0", report.get("ver"));
		assertEquals("0", report.get("num"));
		assertEquals("0", report.get("handled"));
	}
}
