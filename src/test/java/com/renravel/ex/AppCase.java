package com.renravel.ex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

	@Before
	public void takeApp() {
		app = App.getInstance();
	}

	@After
	public void stopDownloads() {
		app.DS.exit();
	}

	protected MA startMA() {
		ma = Robolectric.buildActivity(MA.class).setup().get();
		idle();
		return ma;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until done holds, for at most 20 s. */
	protected static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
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
}
