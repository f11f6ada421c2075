/*
 * Runs downloads end to end: the download helper makes the folder picker round trip, then files, a
 * torrent and a playlist entry are fetched and compared byte for byte with STUB.fileBytes. Further
 * tests cover the folder browser, the downloads screen controls and menus, resuming with a range
 * request, the notification and a stalled download. STUB.rate is raised where a download must stay
 * running and is always set back to 0 in finally.
 */
package com.renravel.ex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.SiteStub;

/** Jobs 9 to 11: downloads, the folder picker and the downloads screen. */
public class DownloadTest extends AppCase {

	/** Taps a download control, confirms the folder in ActivitySelFolder and hands its result to MA. */
	private void download(View control) {
		control.performClick();
		idle();
		// The intent MA started is replayed into ActivitySelFolder, and its result code and intent
		// are handed back through receiveResult as the system would.
		Intent request = shadowOf(ma).getNextStartedActivity();
		assertEquals(ActivitySelFolder.class.getName(), request.getComponent().getClassName());
		ActivitySelFolder sel = Robolectric.buildActivity(ActivitySelFolder.class, request).setup().get();
		// The picker opens on the folder saved as NEWFOLDER.
		assertEquals(app.sp.getString("NEWFOLDER", ""), ((TextView) sel.findViewById(R.id.selfoldername)).getText().toString());
		sel.findViewById(R.id.selok).performClick();
		shadowOf(ma).receiveResult(request, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		idle();
	}

	private void waitForDone(String href) {
		// getDownloadByHref can return null until the service has added the item, so null counts
		// as not done yet.
		waitFor(href, () -> app.DS.getDownloadByHref(href) != null && app.DS.getDownloadByHref(href).getStatus() == DownloadItem.Status.DONE);
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void downloadsAFileATorrentAndAPlaylistEntryIntoTheChosenFolder() throws Exception {
		openItem("Зарубежные сериалы", "Фильм Один");
		String folder = app.sp.getString("NEWFOLDER", "");
		View row = ((LinearLayout) view(R.id.targetlinlayoutfiles)).getChildAt(0);
		download(row.findViewById(R.id.targetfiledownbtn));
		// NEWFOLDER changes before each later download, so files of the same name land in separate
		// folders instead of clashing.
		app.sp.edit().putString("NEWFOLDER", folder + "/torrents").commit();
		// The thumbnail control starts the /torrent/ download and the light button the /get/ one,
		// as the hrefs waited on below show.
		download(row.findViewById(R.id.targetfilethumbs));
		app.sp.edit().putString("NEWFOLDER", folder + "/light").commit();
		download(row.findViewById(R.id.targetfiledownlightbtn));
		waitForDone("http://www.ex.ua/load/1101");
		waitForDone("http://www.ex.ua/torrent/1101");
		waitForDone("http://www.ex.ua/get/1101");
		assertArrayEquals(STUB.fileBytes("/load/1101"), read(folder + "/film-one.mp4"));
		assertArrayEquals(STUB.fileBytes("/torrent/1101"), read(folder + "/torrents/film-one.mp4"));
		assertArrayEquals(STUB.fileBytes("/get/1101"), read(folder + "/light/film-one.mp4"));
		Cursor rows = app.DS.downloadSaver.getAll();
		assertEquals(3, rows.getCount());
		while (rows.moveToNext())
			assertEquals(2, rows.getInt(5));

		row.findViewById(R.id.targetfiledownbtn).performClick();
		// A second tap on a file already queued is refused with a toast, and no picker opens.
		assertEquals("Файл уже есть в загрузках", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ma).getNextStartedActivity());
	}

	@Test
	public void folderPickerOpensAndMakesFoldersAndSavesTheChosenOne() {
		ActivitySelFolder sel = Robolectric.buildActivity(ActivitySelFolder.class).setup().get();
		sel.findViewById(R.id.selchange).performClick();
		Intent pick = shadowOf(sel).getNextStartedActivity();
		FileSystemActivity fs = Robolectric.buildActivity(FileSystemActivity.class, pick).setup().get();
		View list = fs.findViewById(R.id.afsroot);
		assertTrue(texts(list).contains("ExVideo"));
		// At the root the list has ExVideo and no ".." entry; entering a folder adds "..", and the
		// label shows the relative path with a trailing slash.
		assertFalse(texts(list).contains(".."));
		tapText(list, "ExVideo");
		assertEquals("ExVideo/", ((TextView) fs.findViewById(R.id.afscurrentfoldertv)).getText().toString());
		assertTrue(texts(list).contains(".."));

		fs.findViewById(R.id.afscreate).performClick();
		Intent ask = shadowOf(fs).getNextStartedActivity();
		ActivityNewNameFolder name = Robolectric.buildActivity(ActivityNewNameFolder.class, ask).setup().get();
		((EditText) name.findViewById(R.id.selet)).setText("Фильмы");
		name.findViewById(R.id.selok).performClick();
		shadowOf(fs).receiveResult(ask, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		assertEquals("Папка создана", ShadowToast.getTextOfLatestToast());
		// Making the folder also enters it, so the label shows the new name.
		assertEquals("Фильмы/", ((TextView) fs.findViewById(R.id.afscurrentfoldertv)).getText().toString());
		// Going up and back down proves the new folder is listed.
		tapText(list, "..");
		tapText(list, "Фильмы");

		fs.findViewById(R.id.afsthisbtn).performClick();
		shadowOf(sel).receiveResult(pick, shadowOf(fs).getResultCode(), shadowOf(fs).getResultIntent());
		String chosen = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExVideo/Фильмы";
		assertTrue(new File(chosen).isDirectory());
		// The chosen path is absolute under external storage, and the same string goes to
		// NEWFOLDER and to the picker's label.
		assertEquals(chosen, app.sp.getString("NEWFOLDER", ""));
		assertEquals(chosen, ((TextView) sel.findViewById(R.id.selfoldername)).getText().toString());
	}

	private View row(String title) {
		LinearLayout rows = (LinearLayout) view(R.id.downloadlinlayout);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(title))
				return rows.getChildAt(i);
		return null;
	}

	/** Opens the row's menu with its more button and picks the entry. */
	private void menu(String title, int command) {
		row(title).findViewById(R.id.downmore).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = dialog.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			if (((MenuItem) entries.getItem(i)).getItemId() == command) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		fail("no menu entry " + command);
	}

	@Test
	public void downloadsScreenRunsPausesStartsAndRemovesRows() throws Exception {
		// The slow rate keeps the first downloads running while the controls are tested.
		STUB.rate = 100000;
		try {
			startMA();
			tap(R.id.imdownloads);
			assertEquals("Загрузок нет", text(R.id.downloadtextviewaddinfo));
			((Spinner) view(R.id.downspcount)).setSelection(1);
			idle();
			// Spinner position 1 saves NUMDOWNS 1, so only one download runs at a time below.
			assertEquals(1, app.sp.getInt("NUMDOWNS", 2));
			ma.back();
			idle();
			DownloadItem film = queue("film-one.mp4", "/load/1101");
			DownloadItem nash = queue("nash.mp4", "/load/2011");
			DownloadItem torrent = queue("film-one.torrent", "/torrent/1101");
			tap(R.id.imdownloads);
			// Rows are listed newest first and each row holds four texts, so the titles sit at
			// indexes 0, 4 and 8.
			assertEquals(List.of("film-one.torrent", "nash.mp4", "film-one.mp4"), List.of(texts(view(R.id.downloadlinlayout)).get(0),
					texts(view(R.id.downloadlinlayout)).get(4), texts(view(R.id.downloadlinlayout)).get(8)));
			assertEquals(DownloadItem.Status.CURRENT, film.getStatus());
			// With one slot only film, queued first, runs; nash waits READY.
			assertEquals(DownloadItem.Status.READY, nash.getStatus());
			assertEquals(View.VISIBLE, row("film-one.mp4").findViewById(R.id.downpb).getVisibility());

			tap(R.id.downresstop);
			assertTrue(app.DS.userstop);
			// The stop button toggles: the first tap sets userstop and returns film to READY, the
			// second starts it again.
			assertEquals(DownloadItem.Status.READY, film.getStatus());
			tap(R.id.downresstop);
			assertEquals(DownloadItem.Status.CURRENT, film.getStatus());
			row("nash.mp4").findViewById(R.id.downstart).performClick();
			idle();
			assertEquals(DownloadItem.Status.CURRENT, nash.getStatus());
			// Starting nash by hand takes the single slot from film, which goes back to READY.
			assertEquals(DownloadItem.Status.READY, film.getStatus());
			((Spinner) view(R.id.downspcount)).setSelection(2);
			idle();
			// Spinner position 2 raises the count, and the torrent takes the freed slot at once.
			assertNotEquals(DownloadItem.Status.READY, torrent.getStatus());
			// At rate 0 the remaining bytes are sent and all three downloads can finish.
			STUB.rate = 0;
			waitForDone(film.getHref());
			waitForDone(nash.getHref());
			waitForDone(torrent.getHref());
			idle();
			// The finished row shows its size in the makeMB format.
			assertTrue(texts(row("film-one.mp4")).contains("загружено 0.28 Мб "));

			DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
			// A freshly created service reads the saved list back; pleaseStop is called on its
			// observator before the list is checked.
			restarted.observator.pleaseStop();
			assertEquals(3, restarted.downloads.size());
			assertEquals("film-one.mp4", restarted.downloads.get(0).getTitle());
			assertEquals(DownloadItem.Status.DONE, restarted.downloads.get(0).getStatus());

			menu("film-one.mp4", FragmentDownload.CM_PLAY);
			Intent play = shadowOf(ma).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, play.getAction());
			assertEquals("video/mp4", play.getType());
			// The play intent points at the local file path, not at the site.
			assertEquals(film.getFilename(), play.getData().getPath());
			menu("nash.mp4", FragmentDownload.CM_CLEAR);
			assertNull(row("nash.mp4"));
			// CM_CLEAR removes the row but keeps the file.
			assertTrue(new File(nash.getFilename()).exists());
			menu("film-one.torrent", FragmentDownload.CM_DELETEWITHFILE);
			assertNull(row("film-one.torrent"));
			// CM_DELETEWITHFILE removes both the row and the file.
			assertFalse(new File(torrent.getFilename()).exists());
			assertEquals(List.of(film), app.DS.downloads);

			tap(R.id.imclearall);
			AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// Nothing is removed until the dialog is confirmed.
			assertEquals(1, app.DS.downloads.size());
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(app.DS.downloads.isEmpty());
			// On confirm both the list and the saved rows are emptied, and the empty-list text
			// shows again.
			assertEquals(0, app.DS.downloadSaver.getAll().getCount());
			assertTrue(shown(R.id.downloadtextviewaddinfo));
		} finally {
			STUB.rate = 0;
		}
	}

	@Test
	public void partialFileResumesWithARangeRequest() throws Exception {
		startMA();
		DownloadItem di = item("film-one.mp4", "/load/1101");
		String file = di.getFilename();
		byte[] whole = STUB.fileBytes("/load/1101");
		// The first 100000 bytes are on disk beforehand; the service must ask only for the rest
		// with Range: bytes=100000-, and the joined file must equal the whole.
		Files.write(new File(file).toPath(), Arrays.copyOf(whole, 100000));
		di.setLength(whole.length);
		app.DS.addToDownloads(di);
		waitForDone(di.getHref());
		assertArrayEquals(whole, read(file));
		assertTrue(STUB.log.contains(SiteStub.SITE + " /load/1101 Range: bytes=100000-"));
	}

	@Test
	public void notificationShowsTheDownloadAndOpensTheDownloadsScreen() {
		startMA();
		// app.pi holds the intent the notification opens; MA started from it shows
		// FragmentDownload straight away.
		Intent fromNotification = shadowOf(app.pi).getSavedIntent();
		ActivityController<MA> opening = Robolectric.buildActivity(MA.class, fromNotification).setup();
		MA opened = opening.get();
		idle();
		assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.fragmentframe) instanceof FragmentDownload);
		// Brought back to the front, it stays on the one downloads screen.
		int screens = opened.getSupportFragmentManager().getBackStackEntryCount();
		// Bringing the activity back to the front must not push the downloads fragment again, so
		// the back stack count stays the same.
		opening.pause().stop().restart().resume();
		idle();
		assertEquals(screens, opened.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void stalledDownloadIsCancelledAndRetriedWhileTheNotificationShowsIt() {
		// rate 1000 keeps the download from ending while the waits below run.
		STUB.rate = 1000;
		try {
			startMA();
			DownloadItem film = queue("film-one.mp4", "/load/1101");
			waitFor("the notification", () -> {
				Notification n = shadowOf(app.nm).getNotification(App.NOTIFICATION_ID);
				// The notification title gives position and total, (1/1), before the file name.
				return n != null && "(1/1) film-one.mp4".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
			});
			// The stall check can take long, hence 80 s; its visible sign here is priority set to
			// 1.
			waitFor("the stall check", 80, () -> film.getPriority() == 1);
			// The retry is a new request resuming with a Range header, and film is CURRENT again.
			waitFor("the retry", () -> film.getStatus() == DownloadItem.Status.CURRENT
					&& STUB.log.stream().anyMatch(l -> l.startsWith(SiteStub.SITE + " /load/1101 Range: bytes=")));
		} finally {
			STUB.rate = 0;
		}
	}
}
