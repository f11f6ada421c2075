package com.renravel.ex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import site.SiteStub;

/**
 * Runs App as the host starts it (HostApp) against the stand-in site, and drives MA as a user
 * would: tap, let the main looper run, wait for the workers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected static final SiteStub STUB = HostApp.STUB;
	protected App app;
	protected MA ma;
	protected ActivityController<MA> controller;

	@Before
	public void takeApp() {
		app = App.getInstance();
	}

	@After
	public void stopDownloads() {
		app.DS.exit();
	}

	protected MA startMA() {
		controller = Robolectric.buildActivity(MA.class).setup();
		ma = controller.get();
		idle();
		return ma;
	}

	/** Runs what is due on the main looper, then the frame that lays it out. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Lets the main looper run until done holds, for at most 20 s. */
	protected static void waitFor(String what, BooleanSupplier done) {
		waitFor(what, 20, done);
	}

	protected static void waitFor(String what, int seconds, BooleanSupplier done) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected View view(int id) {
		return ma.findViewById(id);
	}

	protected boolean shown(int id) {
		View v = view(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void tap(int id) {
		view(id).performClick();
		idle();
	}

	/** The texts of every TextView under v, in layout order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	protected List<String> screen() {
		return texts(ma.getWindow().getDecorView());
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	protected void waitForText(String text) {
		waitFor(text, () -> find(ma.getWindow().getDecorView(), text) != null);
	}

	/** Taps the card or row that shows text. */
	protected void tapText(String text) {
		tapText(ma.getWindow().getDecorView(), text);
	}

	protected static void tapText(View root, String text) {
		View v = find(root, text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		idle();
	}

	/** A download as FragmentTarget.startDownload makes it: the file goes into NEWFOLDER under its title. */
	protected DownloadItem item(String title, String href) {
		DownloadItem di = new DownloadItem();
		di.setTitle(title);
		di.setHref(App.EXHOST + href);
		di.setFilename(app.sp.getString("NEWFOLDER", "") + "/" + title);
		return di;
	}

	/** The download handed to DownloadService, as FragmentTarget.startDownload does. */
	protected DownloadItem queue(String title, String href) {
		DownloadItem di = item(title, href);
		app.DS.addToDownloads(di);
		return di;
	}

	/** Home, the video tile, a partition, then one of its cards. */
	protected void openItem(String partition, String name) {
		startMA();
		tap(R.id.videodirs);
		waitForText(partition);
		tapText(partition);
		waitForText(name);
		tapText(name);
		waitFor(name, () -> shown(R.id.targetlinlayoutfiles) && text(R.id.targettvname).equals(name));
	}
}
