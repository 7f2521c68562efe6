/*
 * Wraps a remote JSON service. Every request method except getWeiboFeeds builds a parameter map
 * whose "type" entry names the operation, posts it through EncryptHelper.postMapToUrl to
 * server_url + "/api", and parses the reply as a JSONArray or JSONObject. getWeiboFeeds instead
 * posts plain string fields through HttpUtils to a separate feeds host. The methods share no state
 * beyond the two base URLs. When a reply does not parse as the expected JSON type, the method
 * prints the stack trace and returns null, so callers must check for null.
 */
package com.veltelix.core;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
	/**
	 * Read once when the class loads, so setting the "server_url" system property afterwards has
	 * no effect; the default applies when the property is absent.
	 */
	private static final String server_url = System.getProperty("server_url", "http://tasks.example");
	/**
	 * Base URL used only by getWeiboFeeds, resolved the same way as server_url.
	 */
	private static final String weibo_server_url = System.getProperty("weibo_server_url", "http://feeds.example");
	private static final Integer API_VERSION = 1;

	/**
	 * The raw reply is echoed to stdout before parsing; a reply that is not a JSON array makes
	 * this return null.
	 */
	public static JSONArray getTaskList(String sessionKey, String packageName,
			String channelName) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("package_name", packageName);
		param.put("channel_name", channelName);
		param.put("type", "get_task_list");
		JSONArray response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			System.out.println(respStr);
			response = new JSONArray(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Same request as getTaskList plus version_id, sent with type "get_task_list2", and the reply
	 * is not echoed.
	 */
	public static JSONArray getTaskList2(String sessionKey,
			String packageName, String channelName, String version_id) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("package_name", packageName);
		param.put("channel_name", channelName);
		param.put("version_id", version_id);
		param.put("type", "get_task_list2");
		JSONArray response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			response = new JSONArray(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * lastId is boxed to an Integer in the map; how it is encoded on the wire is left to
	 * EncryptHelper.
	 */
	public static JSONArray getPlatformNews(String sessionKey, int lastId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("last_id", lastId);
		param.put("type", "get_platform_news");
		JSONArray response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			response = new JSONArray(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}


	/**
	 * The float version goes into the map as a Float, and the reply is parsed as a single JSON
	 * object rather than an array.
	 */
	public static JSONObject getUpdateSoftware(String sessionKey, float version,
			String channelName) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("version", version);
		param.put("channel_name", channelName);
		param.put("type", "get_update");
		JSONObject response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			response = new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * size is passed through unchecked, so zero or negative values reach the server as they are.
	 */
	public static JSONArray getAllFeeds(String sessionKey, int size) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("size", size);
		param.put("type", "get_all_feeds");
		JSONArray response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			System.out.println(respStr);
			response = new JSONArray(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Shares its page and size parameters with getTodayLadder; the two differ only in the "type"
	 * value.
	 */
	public static JSONArray getLadder(String sessionKey, int page, int size) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("size", size);
		param.put("page", page);
		param.put("type", "get_ladder");
		JSONArray response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			System.out.println(respStr);
			response = new JSONArray(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	public static JSONArray getTodayLadder(String sessionKey, int page, int size) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("size", size);
		param.put("page", page);
		param.put("type", "get_today_ladder");
		JSONArray response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			System.out.println(respStr);
			response = new JSONArray(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * The only request here without a session_key; the client is identified by uniqueDeviceId
	 * alone.
	 */
	public static JSONObject init(String uniqueDeviceId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("unique_device_id", uniqueDeviceId);
		param.put("type", "init");
		JSONObject response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			System.out.println(respStr);
			response = new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * convertNum is sent as an int under "convert_num", alongside the phone number string.
	 */
	public static JSONObject convertUserPhone(String sessionKey,
			String phoneNum, int convertNum) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("phone_num", phoneNum);
		param.put("convert_num", convertNum);
		param.put("type", "convert_phone");
		JSONObject response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			response = new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Mirrors convertUserPhone but sends the number under "qq_num" with type "convert_qq".
	 */
	public static JSONObject convertUserQQ(String sessionKey, String qqNum,
			int convertNum) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("qq_num", qqNum);
		param.put("convert_num", convertNum);
		param.put("type", "convert_qq");
		JSONObject response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			response = new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	public static JSONObject getUserInfo(String sessionKey) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("type", "get_user_info");
		JSONObject response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			response = new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Paged like getLadder, but the map receives page before size; HashMap ignores insertion order
	 * anyway.
	 */
	public static JSONArray getUserMoneyHistory(String sessionKey, int page,
			int size) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("page", page);
		param.put("size", size);
		param.put("type", "get_user_money_history");
		JSONArray response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			System.out.println(respStr);
			response = new JSONArray(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * money is an int, so any fractional amount must already be scaled by the caller.
	 */
	public static JSONObject addUserMoney(String sessionKey, int money,
			String platformName) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("money", money);
		param.put("platform_name", platformName);
		param.put("type", "add_user_money");
		JSONObject response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			response = new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	public static JSONObject setUsername(String sessionKey, String username) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("username", username);
		param.put("type", "set_username");
		JSONObject response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			System.out.println(respStr);
			response = new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	public static JSONObject userCheckin(String sessionKey) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("type", "user_checkin");
		JSONObject response = null;
		try {
			String respStr = EncryptHelper.postMapToUrl(server_url + "/api",
					param);
			System.out.println(respStr);
			response = new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * HttpUtils.postToGetString takes a Map of strings, so each value is converted with + "". For
	 * example, lastUpdateTime 1 becomes "1", and a null version_id becomes the text "null".
	 */
	public static JSONObject getWeiboFeeds(String packageName,
			long lastUpdateTime, String version_id) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("package_name", packageName);
		param.put("last_update_time", lastUpdateTime + "");
		param.put("version_id", version_id + "");
		try {
			// Posted through HttpUtils to weibo_server_url rather than through EncryptHelper, so
			// no "type" field is added.
			String respStr = HttpUtils.postToGetString(weibo_server_url + "/api/get_feeds", param);
			System.out.println(respStr);
			return new JSONObject(respStr);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Manual check of the feeds endpoint: it fetches feeds and prints each feed's timestamp as a
	 * Date.
	 */
	public static void main(String[] argv) {
		try {
			JSONObject object = getWeiboFeeds("com.sample.microblog", 1, "1.0");
			// A null object means the request or parse failed, so there is nothing to print.
			if (object == null) {
				return;
			}
			JSONArray feeds = object.getJSONArray("feeds");
			System.out.println("\n\n--------------------------------------------------------------------------------");
			System.out.println("试试微博功能\n" +
					"后台传送过来的时间是距离1970年的秒数，而java构造函数需要的是毫秒数。所以需要乘1000哦！");
			System.out.println("--------------------------------------------------------------------------------");
			for (int i = 0; i < feeds.length(); i++) {
				JSONObject feed = feeds.getJSONObject(i);
				// The server sends seconds since 1970, and Date needs milliseconds, so the value
				// is multiplied by 1000; for example, 1.5 becomes 1500.0. The cast requires the
				// value to have been parsed as a Double.
				double time = (Double)feed.get("time") * 1000;
				Date d = new Date((long)time);
				System.out.println(d);
				String text = feed.getString("text");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
