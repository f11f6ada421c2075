package com.renravel.ex;

import org.junit.Test;

/**
 * The start command (README): App comes up as HostApp runs it, with the stand-in site as its
 * network and a mounted card, and MA is launched; this prints what the home screen shows.
 */
public class Launch extends AppCase {

	@Test
	public void start() {
		startMA();
		System.out.println("Home screen of " + app.getString(R.string.app_name) + ": " + String.join(" | ", screen()));
	}
}
