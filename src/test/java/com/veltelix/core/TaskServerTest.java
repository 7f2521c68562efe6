/*
 * Checks the task-server calls of API end to end against BackendStub. Each test makes its own
 * users by using its own device id, because users and money history stay in the server for the
 * whole JVM. It also holds the key and printedBy helpers that FeedConfigServerTest uses.
 */
package com.veltelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;

import com.veltelix.stub.BackendStub;

public class TaskServerTest {
	@BeforeClass
	public static void startBackend() throws Exception {
		BackendStub.start();
	}

	/**
	 * init answers with the user already stored for a device it has seen, so calling key twice for
	 * one device names the same user.
	 */
	static String key(String device) throws Exception {
		return API.init(device).getString("session_key");
	}

	// What a class's main prints
	static String printedBy(Class<?> program) throws Exception {
		// System.out is swapped for a buffer and put back in the finally, so a main that throws
		// does not leave later output captured.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stream flushes on each write and uses UTF-8, the same charset used to read the
		// buffer back below.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The cast passes the empty array as main's one argument; without it, invoke would
			// spread the array as zero varargs and fail the argument count.
			program.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(console);
		}
		return printed.toString("UTF-8");
	}

	@org.junit.Test
	public void initGivesEachDeviceItsOwnSessionKey() throws Exception {
		assertEquals(key("device-a"), key("device-a"));
		assertNotEquals(key("device-a"), key("device-b"));
	}

	@org.junit.Test
	public void setUsernameShowsInUserInfo() throws Exception {
		String key = key("device-name");
		assertEquals("", API.getUserInfo(key).getString("username"));
		// A non-ASCII name has to survive the JSON, AES and form encoding on the way in and the
		// JSON on the way back.
		API.setUsername(key, "小明");
		assertEquals("小明", API.getUserInfo(key).getString("username"));
	}

	@org.junit.Test
	public void moneyAddsUpAndItsHistoryPagesNewestFirst() throws Exception {
		String key = key("device-money");
		API.addUserMoney(key, 30, "dianjoy");
		API.addUserMoney(key, 12, "youmi");
		assertEquals(42, API.getUserInfo(key).getInt("money"));
		// History comes newest first, so with size 1 page 1 is the last record added (youmi, 12),
		// page 2 is dianjoy, and page 3 is empty; the two additions give 30 + 12 = 42.
		JSONObject newest = API.getUserMoneyHistory(key, 1, 1).getJSONObject(0);
		assertEquals("youmi", newest.getString("platform_name"));
		assertEquals(12, newest.getInt("money"));
		assertEquals("dianjoy", API.getUserMoneyHistory(key, 2, 1).getJSONObject(0).getString("platform_name"));
		assertEquals(0, API.getUserMoneyHistory(key, 3, 1).length());
	}

	@org.junit.Test
	public void conversionTakesMoneyOffOnlyWhenThereIsEnough() throws Exception {
		String key = key("device-convert");
		API.addUserMoney(key, 100, "dianjoy");
		// 100 - 30 = 70, then 70 - 10 = 60; asking for 61 is refused, so money stays 60, and the
		// newest history record is the -10 of the QQ conversion.
		assertEquals(70, API.convertUserPhone(key, "13800000000", 30).getInt("money"));
		assertEquals(60, API.convertUserQQ(key, "10001", 10).getInt("money"));
		assertEquals("not enough money", API.convertUserQQ(key, "10001", 61).getString("error"));
		assertEquals(60, API.getUserInfo(key).getInt("money"));
		assertEquals(-10, API.getUserMoneyHistory(key, 1, 1).getJSONObject(0).getInt("money"));
	}

	@org.junit.Test
	public void checkinCountsOnceADay() throws Exception {
		String key = key("device-checkin");
		assertEquals("ok", API.userCheckin(key).getString("checkin"));
		// A second check-in on the same calendar day gets the error.
		assertEquals("already checked in today", API.userCheckin(key).getString("error"));
	}

	@org.junit.Test
	public void laddersRankByMoneyAndByWhatWasAddedToday() throws Exception {
		String saver = key("device-saver"), spender = key("device-spender");
		API.setUsername(saver, "saver");
		API.setUsername(spender, "spender");
		API.addUserMoney(saver, 1000, "dianjoy");
		API.addUserMoney(spender, 5000, "dianjoy");
		// Spender ends with 5000 - 4500 = 500, below saver's 1000 on the money ladder, but today's
		// ladder adds only today's positive amounts, which puts spender first with 5000.
		API.convertUserPhone(spender, "13800000000", 4500);
		assertEquals("saver", API.getLadder(saver, 1, 1).getJSONObject(0).getString("username"));
		JSONObject first = API.getTodayLadder(saver, 1, 1).getJSONObject(0);
		assertEquals("spender", first.getString("username"));
		assertEquals(5000, first.getInt("money"));
	}

	@org.junit.Test
	public void allFeedsGivesTheNewestRecordsOfAllUsers() throws Exception {
		String a = key("device-feed-a"), b = key("device-feed-b");
		API.setUsername(b, "feeder");
		API.addUserMoney(a, 1, "dianjoy");
		API.addUserMoney(b, 2, "youmi");
		// Size 1 gives only the newest record among all users, which is b's, and size 2 gives a's
		// 1 next.
		JSONArray feeds = API.getAllFeeds(a, 1);
		assertEquals(1, feeds.length());
		assertEquals("feeder", feeds.getJSONObject(0).getString("username"));
		assertEquals(1, API.getAllFeeds(a, 2).getJSONObject(1).getInt("money"));
	}

	@org.junit.Test
	public void taskListsMatchPackageChannelAndVersion() throws Exception {
		// Without a version both catalogue tasks match; with version 1.0 only task 1 does.
		assertEquals(2, API.getTaskList("", "com.sample.app", "market").length());
		JSONArray tasks = API.getTaskList2("", "com.sample.app", "market", "1.0");
		assertEquals(1, tasks.length());
		assertEquals(1, tasks.getJSONObject(0).getInt("id"));
		assertEquals(0, API.getTaskList("", "com.other.app", "market").length());
	}

	@org.junit.Test
	public void platformNewsStartsAboveLastId() throws Exception {
		// Only news with an id above last_id 1 comes back, and the first of it has id 2.
		JSONArray news = API.getPlatformNews("", 1);
		assertEquals(2, news.length());
		assertEquals(2, news.getJSONObject(0).getInt("id"));
	}

	@org.junit.Test
	public void updateIsTheNewestForTheChannel() throws Exception {
		assertEquals("2.0", API.getUpdateSoftware("", 1.0f, "market").getString("version"));
		// When nothing is newer than the given version, the answer is an empty object.
		assertEquals(0, API.getUpdateSoftware("", 2.0f, "market").length());
	}

	@org.junit.Test
	public void unknownSessionKeyGetsTheError() throws Exception {
		assertEquals("invalid session_key", API.getUserInfo("no-such-key").getString("error"));
		// An unknown key is expected to give an error object from getUserInfo but null from
		// getUserMoneyHistory.
		assertNull(API.getUserMoneyHistory("no-such-key", 1, 10));
	}

	@org.junit.Test
	public void testMainGetsTheTaskForGfan() throws Exception {
		assertTrue(printedBy(Test.class).contains("Sign up at the sample shop"));
		// under another key, set for both ends
		String key = System.getProperty("aes_key");
		System.setProperty("aes_key", "fedcba9876543210");
		try {
			assertTrue(printedBy(Test.class).contains("Sign up at the sample shop"));
		} finally {
			System.setProperty("aes_key", key);
		}
	}
}
