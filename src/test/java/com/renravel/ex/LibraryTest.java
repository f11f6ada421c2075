package com.renravel.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: bookmarks and history. */
public class LibraryTest extends AppCase {

	/**
	 * Texts of every view in the list, row after row; a bookmark row gives its name and then
	 * "Удалить", so two bookmarks give four strings.
	 */
	private List<String> rows() {
		return texts(view(R.id.downloadlinlayout));
	}

	/**
	 * Answers the clear-all dialog with the given button, BUTTON_POSITIVE or BUTTON_NEGATIVE, and
	 * idles before the caller reads the list.
	 */
	private void confirmClearAll(int button) {
		tap(R.id.imclearall);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle();
	}

	/** Opens a row's item from the list, then comes back to the list. */
	private void openRowAndComeBack(String name) {
		// Waiting for the item screen to show this exact name checks that the row opened the right
		// item; back then returns to the list for the next step.
		tapText(name);
		waitFor(name, () -> text(R.id.targettvname).equals(name));
		ma.back();
		idle();
	}

	private void deleteFirstRow() {
		((LinearLayout) view(R.id.downloadlinlayout)).getChildAt(0).findViewById(R.id.bkmnamedeleteim).performClick();
	}

	/**
	 * Presses play on the item's first file, which is what adds a history entry in the tests
	 * below.
	 */
	private void play() {
		((LinearLayout) view(R.id.targetlinlayoutfiles)).getChildAt(0).findViewById(R.id.targetfileplaybtn).performClick();
		idle();
	}

	@Test
	public void bookmarksAreToggledListedOpenedDeletedAndCleared() {
		// Bookmarks the film, then the catalog reached through its "Статей: 2" card, so the list
		// ends up holding one item and one catalog.
		openItem("Зарубежные сериалы", "Фильм Один");
		tap(R.id.imbokm);
		assertEquals("Закладка добавлена", ShadowToast.getTextOfLatestToast());
		ma.back();
		waitForText("Статей: 2");
		tapText("Статей: 2");
		waitForText("Сериал Первый, серия 1");
		tap(R.id.imbokm);
		ma.home();
		idle();
		tap(R.id.imbookmarks);
		// The later bookmark, Сериал Первый, is listed above the earlier one.
		assertEquals(List.of("Сериал Первый", "Удалить", "Фильм Один", "Удалить"), rows());
		// A bookmarked catalog opens as its listing, whose entries include "серия 2".
		tapText("Сериал Первый");
		waitForText("Сериал Первый, серия 2");
		ma.back();
		idle();
		openRowAndComeBack("Фильм Один");
		// Deleting the top row removes Сериал Первый and leaves only the film.
		deleteFirstRow();
		assertEquals(List.of("Фильм Один", "Удалить"), rows());
		confirmClearAll(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows().isEmpty());
		assertEquals("У вас еще нет закладок", text(R.id.downloadtextviewaddinfo));
		// Reloading from storage proves that clear-all emptied the store and not just the screen.
		app.DS.downloadSaver.initBookMarks();
		assertTrue(app.bookmarks.isEmpty());
	}

	@Test
	public void aBookmarkToggledTwiceIsGoneFromListAndStore() {
		openItem("Зарубежные сериалы", "Фильм Один");
		tap(R.id.imbokm);
		// The icon's drawable resource tells added from not added: bokmadded after the first tap,
		// bokmnotadded after the second.
		assertEquals(R.drawable.bokmadded, shadowOf(((ImageView) view(R.id.imbokm)).getDrawable()).getCreatedFromResId());
		tap(R.id.imbokm);
		assertEquals("Закладка удалена", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bokmnotadded, shadowOf(((ImageView) view(R.id.imbokm)).getDrawable()).getCreatedFromResId());
		assertTrue(app.bookmarks.isEmpty());
		app.DS.downloadSaver.initBookMarks();
		assertTrue(app.bookmarks.isEmpty());
	}

	@Test
	public void historyListsPlaysNewestFirstOpensDeletesAndClears() {
		// Plays Фильм Два and then Фильм Один, so there are two history entries and the second
		// play is the more recent.
		openItem("Зарубежные сериалы", "Фильм Два");
		play();
		ma.back();
		waitForText("Фильм Один");
		tapText("Фильм Один");
		// Waiting for the file list as well as the name makes sure play() finds a file row to
		// press.
		waitFor("the item", () -> text(R.id.targettvname).equals("Фильм Один") && shown(R.id.targetlinlayoutfiles));
		play();
		ma.home();
		idle();
		tap(R.id.imhist);
		// Each entry gives three texts: its name, its date followed by a space, and one more. So
		// with two entries the second name sits at index 3, and with one entry left the size is 3.
		List<String> rows = rows();
		assertEquals("Фильм Один", rows.get(0));
		assertEquals(app.history.get(1).get("date") + " ", rows.get(1));
		assertEquals("Фильм Два", rows.get(3));
		openRowAndComeBack("Фильм Два");
		// The top row is Фильм Один, so deleting it leaves Фильм Два first.
		deleteFirstRow();
		assertEquals("Фильм Два", rows().get(0));
		assertEquals(3, rows().size());
		confirmClearAll(DialogInterface.BUTTON_POSITIVE);
		assertEquals("История просмотров пустая", text(R.id.downloadtextviewaddinfo));
		app.DS.downloadSaver.initHistory();
		assertTrue(app.history.isEmpty());
	}

	@Test
	public void historyKeepsOneEntryAnItemAndClearAllWaitsForYes() {
		openItem("Зарубежные сериалы", "Фильм Два");
		// Playing the same item twice keeps a single entry, both in memory and after a reload.
		play();
		play();
		assertEquals(1, app.history.size());
		app.DS.downloadSaver.initHistory();
		assertEquals(1, app.history.size());
		ma.home();
		idle();
		tap(R.id.imhist);
		// Declining the clear-all dialog must leave the stored entry and its row on screen.
		confirmClearAll(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, app.history.size());
		assertFalse(rows().isEmpty());
	}
}
