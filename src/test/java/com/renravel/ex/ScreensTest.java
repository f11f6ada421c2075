package com.renravel.ex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Every screen and activity opens with its resources, in both themes; a screen that can't load shows its error text. */
public class ScreensTest extends AppCase {

	@Test
	public void everyScreenOpensInTheLightTheme() throws Exception {
		everyScreenOpens(0);
	}

	@Test
	public void everyScreenOpensInTheDarkTheme() throws Exception {
		everyScreenOpens(1);
	}

	private void everyScreenOpens(int theme) throws Exception {
		app.sp.edit().putInt("THEME", theme).commit();
		String port = System.getProperty("http.proxyPort");
		// Binding to port 0 gets a free port from the system. Closing the socket leaves nothing
		// listening there, so the app's requests through that proxy fail.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		socket.close();
		try {
			startMA();
			// Screens that fetch a page are given time to show their error view; the others need
			// no network and are checked once idle.
			ma.next(MA.FVIDEOPARITIONS, null, null);
			waitFor("the partitions' error text", () -> shown(R.id.tverrorvidpar));
			EXItem listing = new EXItem();
			listing.setName("Фильмы");
			listing.setHref("/list?r=1");
			ma.next(MA.FELEMENTS, listing, 1L);
			waitFor("the listing's error text", () -> shown(R.id.tverrorvidel));
			ma.next(MA.FTARGET, "/item/110", null);
			waitFor("the item's error text", () -> shown(R.id.tverrortarget));
			ma.next(MA.FRES, "/view_comments/110", null);
			waitFor("the comments' error text", () -> shown(R.id.tverrorres));
			ma.next(MA.FIMAGE, "/show/110.jpg", null);
			idle();
			assertTrue(shown(R.id.webViewimage));
			ma.next(MA.FSEARCH, null, null);
			idle();
			assertTrue(shown(R.id.searchet));
			ma.next(MA.FSEARCHRES, null, null);
			idle();
			assertTrue(shown(R.id.progressBarres));
			// Each of these three screens is expected to show downloadtextviewaddinfo here.
			for (int screen : new int[] { MA.FDOWNLOAD, MA.FBOOKMARKS, MA.FHISTORY }) {
				ma.next(screen, null, null);
				idle();
				assertTrue(shown(R.id.downloadtextviewaddinfo));
			}
		} finally {
			// Restoring the port in finally keeps a failed assertion from leaving the dead proxy
			// set for later tests in the same JVM.
			System.setProperty("http.proxyPort", port);
		}
		Class<?>[] activities = { SelectTheme.class, ActivityDonat.class, ActivitySelFolder.class, FileSystemActivity.class,
				ActivityNewNameFolder.class, AboutActivity.class };
		for (Class<?> c : activities) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) c).setup().get();
			// isFinishing() stays false unless finish() was called while setup() brought the
			// activity up.
			assertFalse(c.getSimpleName(), a.isFinishing());
		}
	}
}
