/*
 * Browses the site from MA as a user would: partitions from the video tile, listings paged by
 * button and spinner, nested listings, search, an item page with its files, plays and comments.
 * Requests are checked through STUB.log, which records each one as the site followed by its path.
 * Several tests repeat a completion message, change the width or recreate the activity to prove
 * the screen is rebuilt without duplicates. newerOverSlower checks that a later request wins over
 * an earlier, slower one.
 */
package com.renravel.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;

import site.SiteStub;

/** Jobs 3 to 8: browsing the site from MA. */
public class BrowseTest extends AppCase {

	@Test
	public void videoTileShowsPartitionsWithNamesAndCounts() {
		startMA();
		tap(R.id.videodirs);
		waitForText("Документальные");
		// The completion message can come after the first layout has built the grid.
		app.h.sendEmptyMessage(App.MSGGETVIDEOPARITIONSCOMPLETE);
		idle();
		List<String> shown = screen();
		// Exactly one copy of each partition name after the repeated message shows a rebuild
		// replaces the cards rather than appending to them.
		assertEquals(1, Collections.frequency(shown, "Зарубежные сериалы"));
		assertEquals(1, Collections.frequency(shown, "Наше кино"));
		assertTrue(shown.contains("Статей: 250 "));
		// Partitions with these names must not appear in the grid at all.
		assertFalse(shown.contains("MEGOGO фильмы"));
		assertFalse(shown.contains("Артисты"));
	}

	@Test
	public void partitionListsCardsPagesAndNestedListings() {
		startMA();
		tap(R.id.videodirs);
		waitForText("Документальные");
		tapText("Документальные");
		waitForText("Выпуск 20");
		// Card 20 is on the first page and card 21 is not; with 21 on page 2 and 61 on page 4, a
		// page holds 20 cards.
		assertFalse(screen().contains("Выпуск 21"));
		waitFor("a thumbnail", () -> shown(R.id.elementitemimage));
		tap(R.id.nextpageputton);
		waitForText("Выпуск 21");

		// The next-page button asks for p=2 of the same partition, r=5.
		assertTrue(STUB.log.contains(SiteStub.SITE + " /list?r=5&p=2"));
		Spinner pages = (Spinner) view(R.id.spinnerelements);
		// The page is found by its label "4" rather than by position, so the test holds whatever
		// entries come before it.
		for (int i = 0; i < pages.getCount(); i++)
			if (pages.getItemAtPosition(i).equals("4"))
				pages.setSelection(i);
		waitForText("Выпуск 61");
		assertTrue(STUB.log.contains(SiteStub.SITE + " /list?r=5&p=4"));

		ma.home();
		tap(R.id.videodirs);
		waitForText("Зарубежные сериалы");
		tapText("Зарубежные сериалы");
		// A card whose text is an article count is a nested listing, and tapping it opens that
		// listing rather than an item.
		waitForText("Статей: 2");
		assertTrue(screen().contains("05.03.2012"));
		tapText("Статей: 2");
		waitForText("Сериал Первый, серия 2");
		assertTrue(shown(R.id.imbokm));

		// A change of width builds the cards again, once.
		View listing = ma.getSupportFragmentManager().findFragmentById(R.id.fragmentframe).getView();
		// Halving the width and firing the global layout callback by hand makes the listing react
		// as it would to a real resize.
		listing.layout(0, 0, listing.getWidth() / 2, listing.getHeight());
		listing.getViewTreeObserver().dispatchOnGlobalLayout();
		// One copy after the rebuild means the old cards were removed before the new ones were
		// added.
		assertEquals(1, Collections.frequency(screen(), "Сериал Первый, серия 2"));
		// The system makes the screen again from its saved state.
		ma = controller.recreate().get();
		waitForText("Сериал Первый, серия 2");
		assertTrue(shown(R.id.imbokm));
	}

	/**
	 * The first tap on imsearch shows the field and the second submits its text;
	 * app.searchcomplete is the flag waited on before rows are read.
	 */
	private void search(String text) {
		startMA();
		tap(R.id.videodirs);
		waitForText("Документальные");
		tapText("Документальные");
		waitFor("the search icon", () -> shown(R.id.imsearch));
		tap(R.id.imsearch);
		((EditText) view(R.id.searchet)).setText(text);
		tap(R.id.imsearch);
		waitFor("the search", () -> app.searchcomplete);
		idle();
	}

	@Test
	public void searchShowsMatchingRows() {
		search("Выпуск 12");
		List<String> shown = screen();
		assertTrue(shown.contains("Выпуск 12"));
		assertTrue(shown.contains("Выпуск 129"));
		// A description row is matched as one text that begins with a newline.
		assertTrue(shown.contains("\nОписание: Выпуск 129"));
		// The row count is exact, so one row too many or one missing fails the test.
		assertEquals(11, ((LinearLayout) view(R.id.reslinlay)).getChildCount());
		waitFor("a search image", () -> shown(R.id.searchim));
	}

	@Test
	public void searchWithoutMatchShowsNoResult() {
		search("такого нет");
		// With no match the error view shows the noresult string in place of rows.
		assertTrue(shown(R.id.tverrorres));
		assertEquals(app.getString(R.string.noresult), text(R.id.tverrorres));
	}

	@Test
	public void itemShowsItsPageFilesAndComments() throws Exception {
		openItem("Зарубежные сериалы", "Фильм Один");
		assertEquals("05.03.2012", text(R.id.targettvdate));
		assertTrue(screen().contains("Фильм о путешествии на север."));
		assertEquals("Отзывов: 12", text(R.id.targetresbtn));
		// The completion message can come after the first layout has built the rows.
		app.h.sendEmptyMessage(App.MSGGETTARGETCOMPLETE);
		idle();
		LinearLayout files = (LinearLayout) view(R.id.targetlinlayoutfiles);
		// Three file rows, one per file on the page; the first is checked for name, byte length as
		// a raw number and type.
		assertEquals(3, files.getChildCount());
		View row = files.getChildAt(0);
		assertEquals("film-one.mp4", ((TextView) row.findViewById(R.id.targetfiletitle)).getText().toString());
		assertEquals("300000", ((TextView) row.findViewById(R.id.targetfiletvlength)).getText().toString());
		assertEquals("video/mp4", ((TextView) row.findViewById(R.id.targetfiletvtype)).getText().toString());
		waitFor("the main image", () -> shown(R.id.targetleftim));
		waitFor("a file's thumbnail", () -> files.getChildAt(0).findViewById(R.id.targetfilethumbs).getVisibility() == View.VISIBLE);

		// An item asked for while an earlier, slower one still loads is the one kept.
		newerOverSlower(app.exservice::getTarget, "/item/111", () -> app.exservice.currentTG);
		// This is the item behind /item/111, asked for second; the earlier slow request must not
		// overwrite it when it ends.
		assertEquals("Фильм Два", app.target.getName());
	}

	/** Asks load for a slowly sent file, then for url, and waits for both getters that current names. */
	private static void newerOverSlower(Consumer<String> load, String url, Supplier<Thread> current) throws InterruptedException {
		// STUB.rate is raised for the slowly sent file and set back to 0 in finally, so later
		// tests start with it at 0.
		STUB.rate = 100000;
		try {
			load.accept("/load/1101");
			// current is read right after each load to catch the thread that load started; joining
			// the newer thread and then the earlier one means both have ended before the caller
			// asserts.
			Thread earlier = current.get();
			load.accept(url);
			current.get().join();
			earlier.join();
		} finally {
			STUB.rate = 0;
		}
	}

	@Test
	public void playsAddHistoryAndAnImageOpensTheViewer() {
		openItem("Зарубежные сериалы", "Фильм Один");
		LinearLayout files = (LinearLayout) view(R.id.targetlinlayoutfiles);
		files.getChildAt(0).findViewById(R.id.targetfileplaybtn).performClick();
		files.getChildAt(1).findViewById(R.id.targetfileplaybtn).performClick();
		// Two plays and one light play give three started view intents, each carrying a type and
		// the file's address.
		files.getChildAt(0).findViewById(R.id.targetfileplaylight).performClick();
		List<String> started = new ArrayList<String>();
		Intent i;
		while ((i = shadowOf(ma).getNextStartedActivity()) != null) {
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			started.add(i.getType() + " " + i.getDataString());
		}
		assertTrue(started.contains("video/mp4 http://www.ex.ua/load/1101"));
		assertTrue(started.contains("audio/mpeg http://www.ex.ua/load/1102"));
		assertTrue(started.contains("video/mp4 http://www.ex.ua/get/1101"));
		// NUM counts all three plays, while history holds one entry for the item after three plays
		// from it.
		assertEquals(3, app.sp.getInt("NUM", 0));
		assertEquals(1, app.history.size());
		assertEquals("http://www.ex.ua/item/110", app.history.get(0).get("href"));
		assertEquals("Фильм Один", app.history.get(0).get("name"));

		// The third row is an image: it opens the in-app viewer instead of an intent, and NUM
		// stays at 3.
		files.getChildAt(2).findViewById(R.id.targetfileplaybtn).performClick();
		idle();
		assertTrue(shown(R.id.webViewimage));
		assertEquals(3, app.sp.getInt("NUM", 0));
	}

	@Test
	public void commentsButtonListsEveryCommentPage() throws Exception {
		openItem("Зарубежные сериалы", "Фильм Один");
		tap(R.id.targetresbtn);
		// Twelve rows match the count on the item page; the log check proves the p=1 page was
		// fetched.
		waitFor("the comments", () -> ((LinearLayout) view(R.id.reslinlay)).getChildCount() == 12);
		// Each comment text begins with its title and a newline and contains the author's name.
		assertTrue(screen().stream().anyMatch(t -> t.startsWith("Отзыв 12 о «Фильм Один»\n") && t.contains("Зритель 12")));
		assertTrue(STUB.log.contains(SiteStub.SITE + " /view_comments/110?p=1"));
		assertFalse(shown(R.id.tverrorres));
		// The system makes the screen again from its saved state.
		ma = controller.recreate().get();
		waitFor("the comments again", () -> ((LinearLayout) view(R.id.reslinlay)).getChildCount() == 12);

		// Comments asked for while an earlier, slower page still loads are the only ones listed.
		newerOverSlower(app.exservice::getResponses, "/view_comments/110", () -> app.exservice.currentRG);
		// Exactly twelve means the slower earlier load added nothing to the list.
		assertEquals(12, app.responses.size());
	}
}
