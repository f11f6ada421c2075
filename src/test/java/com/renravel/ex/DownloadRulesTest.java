/*
 * Checks the rules under the download jobs directly on DownloadService and its helpers: which
 * items take the slots, the saved status codes, how sizes and times are written, failure on an
 * unexpected response, and the path with no memory card. Items are built by hand with fixed length
 * and href, so each result depends only on priority and status.
 */
package com.renravel.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the download jobs rest on. */
public class DownloadRulesTest extends AppCase {

	/**
	 * The href is /load/ plus the title and the length is fixed at 1000, so items differ only in
	 * priority and status.
	 */
	private DownloadItem item(String title, int priority, DownloadItem.Status status) {
		DownloadItem di = item(title, "/load/" + title);
		di.setLength(1000);
		di.setPriority(priority);
		di.setStatus(status);
		return di;
	}

	@Test
	public void slotsTakeReadyItemsByPriorityNewestFirstThenPausedAndALowerLimitDropsTheOldest() {
		DownloadService ds = app.DS;
		ds.userstop = true;
		DownloadItem a = item("a", 1, DownloadItem.Status.READY);
		DownloadItem b = item("b", 0, DownloadItem.Status.READY);
		DownloadItem c = item("c", 0, DownloadItem.Status.READY);
		DownloadItem d = item("d", 0, DownloadItem.Status.PAUSED);
		DownloadItem e = item("e", 0, DownloadItem.Status.DONE);
		ds.downloads.addAll(List.of(a, b, c, d, e));
		ds.numdowns = 4;
		ds.setCurrentDowns();
		// With four slots READY items come first, lower priority value before higher (b and c at 0
		// before a at 1) and later-added before earlier among equals (c before b); the PAUSED item
		// d takes the last slot and DONE e is never taken.
		assertEquals(List.of(c, b, a, d), ds.current);
		app.sp.edit().putInt("NUMDOWNS", 1).commit();
		// fillNumDownloads reads NUMDOWNS again; with one slot left the entries at the front of
		// current are dropped and d, the last, stays.
		ds.fillNumDownloads();
		assertEquals(List.of(d), ds.current);
	}

	@Test
	public void savedStatusCodesAndFilesDecideWhatAReadListHolds() throws Exception {
		DownloadListSaver saver = app.DS.downloadSaver;
		assertEquals(0, saver.makeStatus(DownloadItem.Status.CURRENT));
		assertEquals(0, saver.makeStatus(DownloadItem.Status.PAUSED));
		assertEquals(1, saver.makeStatus(DownloadItem.Status.ERROR));
		assertEquals(2, saver.makeStatus(DownloadItem.Status.DONE));
		// CURRENT and PAUSED share code 0, ERROR is 1, DONE is 2, and an unknown code such as 7
		// reads back as READY.
		assertEquals(DownloadItem.Status.READY, saver.makeStatus(7));
		DownloadItem gone = item("gone", 0, DownloadItem.Status.DONE);
		DownloadItem partial = item("partial", 0, DownloadItem.Status.CURRENT);
		saver.add(gone);
		saver.add(partial);
		// Only partial gets a file on disk, of 123 bytes; gone has none.
		Files.write(new File(partial.getFilename()).toPath(), new byte[123]);
		List<DownloadItem> read = new ArrayList<DownloadItem>();
		// initDownloads keeps only items whose file exists, turns saved code 0 into READY, takes
		// the bytes downloaded from the file size and removes the other row from the store,
		// leaving one.
		saver.initDownloads((ArrayList<DownloadItem>) read);
		assertEquals(1, read.size());
		assertEquals("partial", read.get(0).getTitle());
		assertEquals(DownloadItem.Status.READY, read.get(0).getStatus());
		assertEquals(123, read.get(0).getBytedownloaded());
		assertEquals(1, saver.getAll().getCount());
	}

	@Test
	public void sizesAndTimesAreWrittenOut() {
		// Bytes are divided by 1024 times 1024 and cut, not rounded: 1300000 / 1048576 = 1.2398
		// shows as 1.23; 1024 gives 0.00, yet 0 gives 0.0.
		assertEquals("1.23 Мб", DownloadThread.makeMB(1300000));
		assertEquals("0.0 Мб", DownloadThread.makeMB(0));
		assertEquals("0.00 Мб", DownloadThread.makeMB(1024));
		// A zero hour is left out and part seconds are cut: 3725000 ms is 1 h 2 min 5 s, and 5999
		// ms shows 0:05.
		assertEquals("1:02:05", DownloadThread.prepareDuration(3725000));
		assertEquals("1:05", DownloadThread.prepareDuration(65000));
		assertEquals("0:05", DownloadThread.prepareDuration(5999));
	}

	@Test
	public void aPageOrAFileOfAnotherSizeFailsTheDownloadAndFreesTheConnection() {
		DownloadItem page = item("page", 0, DownloadItem.Status.READY);
		// /load/9999 answers with a page instead of a file, and other declares 12345 bytes, a
		// length the file at /load/1101 does not have.
		page.setHref(App.EXHOST + "/load/9999");
		page.setLength(-1);
		DownloadItem other = item("other", 0, DownloadItem.Status.READY);
		other.setHref(App.EXHOST + "/load/1101");
		other.setLength(12345);
		app.DS.addToDownloads(page);
		app.DS.addToDownloads(other);
		waitFor("the failures", () -> page.getStatus() == DownloadItem.Status.ERROR && other.getStatus() == DownloadItem.Status.ERROR);
		assertEquals("загрузка невозможна", page.getTextstatus());
		assertEquals("загрузка невозможна", other.getTextstatus());
		// A later download with length -1 must still reach DONE, so the two failures left the
		// connection free.
		DownloadItem next = item("nash.mp4", 0, DownloadItem.Status.READY);
		next.setHref(App.EXHOST + "/load/2011");
		next.setLength(-1);
		app.DS.addToDownloads(next);
		waitFor("the next download", () -> next.getStatus() == DownloadItem.Status.DONE);
	}

	@Test
	public void withoutACardNothingIsDownloaded() {
		openItem("Зарубежные сериалы", "Фильм Один");
		View row = ((LinearLayout) view(R.id.targetlinlayoutfiles)).getChildAt(0);
		row.findViewById(R.id.targetfiledownbtn).performClick();
		Intent request = shadowOf(ma).getNextStartedActivity();
		// The card is removed only after the picker request is taken, so ActivitySelFolder finds
		// it missing when built and finishes at once with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivitySelFolder sel = Robolectric.buildActivity(ActivitySelFolder.class, request).setup().get();
		assertTrue(sel.isFinishing());
		assertEquals("Карта памяти недоступна. Загрузка невозможна", ShadowToast.getTextOfLatestToast());
		// Even a result of -1, Activity.RESULT_OK, handed to MA gives an error toast and adds
		// nothing to the downloads.
		shadowOf(ma).receiveResult(request, -1, new Intent());
		assertEquals("Ошибка: карта памяти недоступна", ShadowToast.getTextOfLatestToast());
		assertTrue(app.DS.downloads.isEmpty());
	}
}
