/*
 * Checks the app's start. Both services are bound before any activity runs, MA's home tiles show
 * with text, and the start is registered with the app server, counted once in COUNTSTARTS and sent
 * as num=1. Registrations are matched by application_id because STUB is shared by all tests.
 */
package com.renravel.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppCase {

	@Test
	public void startBindsServicesShowsHomeAndRegisters() {
		assertNotNull(app.exservice);
		assertNotNull(app.DS);
		startMA();
		int[] tiles = { R.id.videodirs, R.id.imdownloads, R.id.imbookmarks, R.id.imhist, R.id.tvtheme, R.id.goplay, R.id.goex };
		for (int tile : tiles) {
			assertTrue(shown(tile));
			assertTrue(text(tile).length() > 0);
		}
		waitFor("registration", () -> STUB.registrations.stream().anyMatch(r -> r.contains("i=" + app.application_id + "&")));
		assertEquals(1, app.sp.getInt("COUNTSTARTS", 0));
		assertTrue(STUB.registrations.stream().anyMatch(r -> r.contains("i=" + app.application_id + "&p=exletal") && r.endsWith("&num=1")));
	}
}
