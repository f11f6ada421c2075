package com.renravel.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import site.SiteStub;

/** The parser's rules that browsing rests on, read from the stand-in site's pages. */
public class ParserTest extends AppCase {
	private final EXParser parser = new EXParser();

	private static List<String> names(List<EXItem> items) {
		List<String> names = new ArrayList<String>();
		for (EXItem item : items)
			names.add(item.getName());
		return names;
	}

	@Test
	public void partitionsNamedMegogoOrArtistsAreLeftOut() {
		List<EXItem> partitions = parser.getVideoParitions();
		assertEquals(List.of("Зарубежные сериалы", "Наше кино", "Документальные"), names(partitions));
		// The count is the number of children the stub gives partition 5, shown as "Статей: N",
		// and the href is that partition's listing link.
		assertEquals("250", partitions.get(2).getCount());
		assertEquals("/list?r=5", partitions.get(2).getHref());
	}

	@Test
	public void clearFlagDropsNamesWith2013() {
		// With the clear flag true the 2013 film is missing; with it false both films come back.
		assertEquals(List.of("Наш фильм 2012"), names(parser.getParitionItems(App.EXHOST + "/list?r=2", true)));
		assertEquals(List.of("Наш фильм 2013", "Наш фильм 2012"), names(parser.getParitionItems(App.EXHOST + "/list?r=2", false)));
	}

	@Test
	public void searchFollowsPageLinksForElevenPagesAtMost() {
		// searchparams stands in for the search form read from a listing: its action, the listing
		// id that is sent as original_id, and clear switched off.
		app.searchparams = new HashMap<String, String>();
		app.searchparams.put("action", "/search");
		app.searchparams.put("id", "5");
		app.searchparams.put("clear", "0");
		app.exservice.getSearch("ыпуск");
		waitFor("the search", () -> app.searchcomplete);
		// The stub serves 20 cards a page and adds a "дальше" link while more matches remain, so
		// 220 matches span pages 0 to 10. That makes eleven requests, with the last card at index
		// 219.
		assertEquals(220, app.searchelements.size());
		assertEquals("Выпуск 220", app.searchelements.get(219).getName());
		// Counts the requests the stub logged for this search: /search under listing 5 with the
		// expected s parameter, whatever page parameter each one carries.
		long pages = STUB.log.stream().filter(l -> l.startsWith(SiteStub.SITE + " /search?original_id=5&") && l.endsWith("s=%D1%8B%D0%BF%D1%83%D1%81%D0%BA")).count();
		assertEquals(11, pages);
	}

	@Test
	public void aPageThatIsNotAnItemGivesNull() {
		// A listing page gives null. So does /item/999, which the stub answers with its 404 page
		// when no record has that id.
		assertNull(parser.generateItem(App.EXHOST + "/list?r=1"));
		assertNull(parser.generateItem(App.EXHOST + "/item/999"));
	}
}
