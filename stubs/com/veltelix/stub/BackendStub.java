/*
 * A stand-in for the back end, not the back end: it serves the task server's
 * POST /api, the test API's POST /test_api, the feed server's /api/get_feeds
 * and the config server's /api/... on localhost:8000 for tests and tries.
 * Users live in memory; the catalogue comes from stubs/backend.json.
 */
package com.veltelix.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackendStub {
	private static HttpServer server;
	private static JSONObject catalogue;
	private static Map<String, JSONObject> usersByDevice = new HashMap<String, JSONObject>();
	private static Map<String, JSONObject> usersByKey = new HashMap<String, JSONObject>();
	// every money record, oldest first, each beside its user: {record, user}
	private static List<JSONObject[]> history = new ArrayList<JSONObject[]>();
	// session_key -> day of the last check-in
	private static Map<String, String> checkins = new HashMap<String, String>();

	public static synchronized void start() throws IOException, JSONException {
		if (server != null) {
			return;
		}
		catalogue = new JSONObject(new String(Files.readAllBytes(Paths
				.get("stubs/backend.json")), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public static void main(String[] argv) throws Exception {
		start();
		System.out.println("Back-end stand-in on http://localhost:8000 (Ctrl-C stops it)");
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		Object body;
		try {
			Map<String, String> form = readForm(exchange.getRequestBody());
			if (path.equals("/api") || path.equals("/test_api")) {
				JSONObject request = new JSONObject(decrypt(form.get("param")));
				body = task(path.equals("/api") ? request.getString("type")
						: "get_task_list", request);
			} else if (path.equals("/api/get_feeds")) {
				body = feeds(new JSONObject(form));
			} else if (path.matches("/api/(get_switcher_value|which_platform|get_cover_type|pop_ups|pop_task)")) {
				body = config(path.substring("/api/".length()), new JSONObject(form));
			} else {
				status = 404;
				body = new JSONObject().put("error", "no such path");
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString();
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", (body instanceof String
				? "text/plain" : "application/json") + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], "UTF-8"),
						URLDecoder.decode(parts[1], "UTF-8"));
			}
		}
		return form;
	}

	private static String decrypt(String param) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(System.getProperty("aes_key").getBytes("UTF-8"), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(param)), "UTF-8");
	}

	private static Object task(String type, JSONObject request) throws JSONException {
		if (type.equals("init")) {
			String device = request.getString("unique_device_id");
			if (!usersByDevice.containsKey(device)) {
				JSONObject user = new JSONObject().put("session_key",
						UUID.randomUUID().toString()).put("username", "").put("money", 0);
				usersByDevice.put(device, user);
				usersByKey.put(user.getString("session_key"), user);
			}
			return usersByDevice.get(device);
		} else if (type.equals("get_task_list") || type.equals("get_task_list2")) {
			return new JSONArray(matching("tasks", request, "package_name",
					"channel_name", "version_id"));
		} else if (type.equals("get_platform_news")) {
			JSONArray news = new JSONArray();
			for (JSONObject item : matching("news", request)) {
				if (item.getInt("id") > request.getInt("last_id")) {
					news.put(item);
				}
			}
			return news;
		} else if (type.equals("get_update")) {
			JSONObject newest = new JSONObject();
			for (JSONObject update : matching("updates", request, "channel_name")) {
				if (update.getDouble("version") > newest.optDouble("version",
						request.getDouble("version"))) {
					newest = update;
				}
			}
			return newest;
		} else if (type.equals("get_ladder") || type.equals("get_today_ladder")) {
			return ladder(type.equals("get_today_ladder"), request);
		} else if (type.equals("get_all_feeds")) {
			JSONArray feeds = new JSONArray();
			for (int i = history.size() - 1; i >= 0 && feeds.length() < request.getInt("size"); i--) {
				JSONObject record = history.get(i)[0];
				feeds.put(new JSONObject(record, JSONObject.getNames(record)).put(
						"username", history.get(i)[1].getString("username")));
			}
			return feeds;
		}
		JSONObject user = usersByKey.get(request.optString("session_key"));
		if (user == null) {
			return new JSONObject().put("error", "invalid session_key");
		} else if (type.equals("get_user_info")) {
			return user;
		} else if (type.equals("set_username")) {
			return user.put("username", request.getString("username"));
		} else if (type.equals("add_user_money")) {
			record(user, request.getInt("money"), request.getString("platform_name"));
			return user;
		} else if (type.equals("get_user_money_history")) {
			List<JSONObject> records = new ArrayList<JSONObject>();
			for (int i = history.size() - 1; i >= 0; i--) {
				if (history.get(i)[1] == user) {
					records.add(history.get(i)[0]);
				}
			}
			return page(records, request.getInt("page"), request.getInt("size"));
		} else if (type.equals("user_checkin")) {
			String today = day(System.currentTimeMillis() / 1000.0);
			if (today.equals(checkins.put(user.getString("session_key"), today))) {
				return new JSONObject().put("error", "already checked in today");
			}
			return new JSONObject(user, JSONObject.getNames(user)).put("checkin", "ok");
		} else if (type.equals("convert_phone") || type.equals("convert_qq")) {
			String to = type.substring("convert_".length());
			int amount = request.getInt("convert_num");
			if (user.getInt("money") < amount) {
				return new JSONObject().put("error", "not enough money");
			}
			record(user, -amount, to);
			return new JSONObject(user, JSONObject.getNames(user)).put(to + "_num",
					request.getString(to + "_num"));
		}
		return new JSONObject().put("error", "unknown type " + type);
	}

	private static JSONObject feeds(JSONObject request) throws JSONException {
		JSONArray feeds = new JSONArray();
		for (JSONObject feed : matching("feeds", request, "package_name")) {
			if (feed.getDouble("time") > request.getDouble("last_update_time")) {
				feeds.put(new JSONObject(feed, new String[] { "time", "text" }));
			}
		}
		return new JSONObject().put("feeds", feeds);
	}

	// The config server: each path answers from the catalogue's list of its name
	private static Object config(String name, JSONObject request) throws JSONException {
		if (name.equals("pop_task")) {
			JSONArray queue = catalogue.getJSONArray(name);
			return queue.length() == 0 ? new JSONObject() : queue.remove(0);
		}
		List<JSONObject> found = matching(name, request, request.length() == 0
				? new String[0] : JSONObject.getNames(request));
		JSONObject entry = found.isEmpty() ? new JSONObject() : found.get(0);
		if (name.equals("get_switcher_value")) {
			return entry.optString("value");
		} else if (name.equals("which_platform")) {
			return entry.optString("platform");
		}
		return entry;
	}

	private static void record(JSONObject user, int money, String platformName)
			throws JSONException {
		user.put("money", user.getInt("money") + money);
		history.add(new JSONObject[] {
				new JSONObject().put("money", money).put("platform_name", platformName)
						.put("time", System.currentTimeMillis() / 1000.0), user });
	}

	private static JSONArray ladder(boolean today, JSONObject request) throws JSONException {
		final Map<JSONObject, Integer> score = new HashMap<JSONObject, Integer>();
		for (JSONObject user : usersByKey.values()) {
			score.put(user, today ? 0 : user.getInt("money"));
		}
		String day = day(System.currentTimeMillis() / 1000.0);
		for (JSONObject[] entry : history) {
			int money = entry[0].getInt("money");
			if (today && money > 0 && day(entry[0].getDouble("time")).equals(day)) {
				score.put(entry[1], score.get(entry[1]) + money);
			}
		}
		List<JSONObject> users = new ArrayList<JSONObject>(score.keySet());
		Collections.sort(users, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return score.get(b).compareTo(score.get(a));
			}
		});
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject user : users) {
			rows.add(new JSONObject().put("username", user.getString("username"))
					.put("money", score.get(user)));
		}
		return page(rows, request.getInt("page"), request.getInt("size"));
	}

	private static JSONArray page(List<JSONObject> items, int page, int size) {
		JSONArray rows = new JSONArray();
		for (int i = Math.max(0, (page - 1) * size); i < items.size() && i < page * size; i++) {
			rows.put(items.get(i));
		}
		return rows;
	}

	private static String day(double seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date((long) (seconds * 1000)));
	}

	// The catalogue's entries of that list whose fields among keys hold the request's values
	private static List<JSONObject> matching(String list, JSONObject request,
			String... keys) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray entries = catalogue.getJSONArray(list);
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			boolean matches = true;
			for (String key : keys) {
				matches &= !entry.has(key) || !request.has(key)
						|| entry.get(key).toString().equals(request.get(key).toString());
			}
			if (matches) {
				found.add(entry);
			}
		}
		return found;
	}
}
