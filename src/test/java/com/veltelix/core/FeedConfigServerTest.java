/*
 * Checks the feed and config calls of API and AutoSwitcherConnector against the BackendStub
 * server, plus what API.main and AutoSwitcherConnector.main print.
 */
package com.veltelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;

import com.veltelix.stub.BackendStub;

public class FeedConfigServerTest {
	@BeforeClass
	public static void startBackend() throws Exception {
		// start returns at once when the server is already up, so this class and TaskServerTest
		// share one server, and its state, within a JVM.
		BackendStub.start();
	}

	@org.junit.Test
	public void feedsAreThePackagesNewerThanLastUpdateAndMainPrintsTheirDates() throws Exception {
		// Only one catalogue feed for this package has a time above the given last_update_time.
		JSONArray feeds = API.getWeiboFeeds("com.sample.microblog", 1780000001, "1.0").getJSONArray("feeds");
		assertEquals(1, feeds.length());
		assertEquals("Second post", feeds.getJSONObject(0).getString("text"));
		String printed = TaskServerTest.printedBy(API.class);
		// printedBy captures API.main's output, and the expected texts are these instants as
		// Date.toString renders them in the default time zone.
		assertTrue(printed.contains(new Date(1780000000500L).toString()));
		assertTrue(printed.contains(new Date(1781000000250L).toString()));
	}

	@org.junit.Test
	public void scoreIsTheMatchingSwitcherValueThenTheCachedOne() {
		assertEquals("300", AutoSwitcherConnector.getScore("market", "1.0", "app", "client"));
		assertEquals("300", AutoSwitcherConnector.getScorePlus("gfan", "1.0", "app", "client", "imei"));
		assertEquals("300", AutoSwitcherConnector.getScore("gfan", "1.0", "app", "client"));
	}

	@org.junit.Test
	public void platformIsTheMatchingOneThenTheCachedOne() {
		assertEquals("youmi", AutoSwitcherConnector.whichPlatform("market", "1.0", "app"));
		assertEquals("youmi", AutoSwitcherConnector.whichPlatform("gfan", "1.0", "app"));
	}

	@org.junit.Test
	public void coverTypeIsTheMatchingEntryElseTheCatchAll() throws Exception {
		assertEquals(2, AutoSwitcherConnector.getCoverType("market", "1.0", "app", "client").getInt("cover_type"));
		assertEquals(1, AutoSwitcherConnector.getCoverType("nobody", "1.0", "app", "client").getInt("cover_type"));
		// trim drops blank lines at the ends, so the count is of printed lines only; main is
		// expected to print 100 lines, the last one a cover entry.
		String[] lines = TaskServerTest.printedBy(AutoSwitcherConnector.class).trim().split("\n");
		assertEquals(100, lines.length);
		assertEquals(1, new JSONObject(lines[99]).getInt("cover_type"));
	}

	@org.junit.Test
	public void popUpsIsTheMatchingOne() throws Exception {
		assertEquals("Double money today", AutoSwitcherConnector.popUps("market", "1.0", "app", "client").getString("title"));
	}

	@org.junit.Test
	public void popTaskTakesTheQueueInOrderThenAnswersEmpty() throws Exception {
		// pop_task removes entries from the server's in-memory queue, so these ids come out only
		// on the first run against a server; after that every call gets an empty object.
		assertEquals(1, AutoSwitcherConnector.popTask().getInt("id"));
		assertEquals(2, AutoSwitcherConnector.popTask().getInt("id"));
		assertEquals(0, AutoSwitcherConnector.popTask().length());
	}
}
