/*
 * Queries a configuration server at BASE_URL with Apache HttpClient form posts. Each request
 * creates its own DefaultHttpClient, sends UTF-8 URL-encoded fields, reads the body as a string,
 * and shuts the connection manager down in finally. getScore, getScorePlus and whichPlatform keep
 * their first successful reply in static fields for the life of the class. getCoverType, popUps
 * and popTask contact the server on every call. Failures are printed and answered with a fixed
 * fallback string or null.
 */
package com.veltelix.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoSwitcherConnector {
	/**
	 * Read once at class load, with the default used when the "base_url" property is absent.
	 */
	private static final String BASE_URL = System.getProperty("base_url", "http://config.example");

	/**
	 * apiName is appended with no separator, so it must begin with "/".
	 */
	private static String getAPIUrl(String apiName) {
		return BASE_URL + apiName;
	}

	// Cached after the first successful request
	private static String score = null;
	/**
	 * Holds the body of the first successful which_platform reply, kept separately from score.
	 */
	private static String whichPlatform = null;

	/**
	 * Once score is set, the arguments are ignored, so later calls for a different channel or
	 * client get the first reply. Any body, even an empty one, counts as success.
	 */
	public static String getScore(String channelName, String version,
			String appName, String clientId) {
			if (score != null) {
				return score;
			} else {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getAPIUrl("/api/get_switcher_value"));

				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("channel_name",
							channelName));
					nameValuePairs
							.add(new BasicNameValuePair("version", version));
					nameValuePairs
							.add(new BasicNameValuePair("app_name", appName));
					nameValuePairs.add(new BasicNameValuePair("client_id",
							clientId));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					// Stored before returning; this line runs only if both execute and toString
					// completed without throwing.
					score = EntityUtils.toString(entity);
					return score;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on success and on failure, so every call releases its own client's
					// connections.
					httpclient.getConnectionManager().shutdown();
				}
				// The fallback is not written to score, so the next call retries the request.
				return "200";
			}
	}

	/**
	 * Not cached. It returns null on a network failure or when the body is not a JSON object.
	 */
	public static JSONObject getCoverType(String channelName, String version,
			String appName, String clientId) {
		JSONObject result = null;

		HttpClient httpclient = new DefaultHttpClient();
		Random rand = new Random();
		// nextInt may be negative (for example "random=-42"); the value only makes each request
		// URL differ.
		int id = rand.nextInt();

		HttpPost httppost = new HttpPost(getAPIUrl("/api/get_cover_type?random=" + id));
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("channel_name",
					channelName));
			nameValuePairs.add(new BasicNameValuePair("version", version));
			nameValuePairs.add(new BasicNameValuePair("app_name", appName));
			nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			String respStr = EntityUtils.toString(entity);

			try {
				result = new JSONObject(
						respStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Shares score with getScore, so whichever succeeds first fixes the value for both, and imei
	 * is sent only while the cache is empty.
	 */
	public static String getScorePlus(String channelName, String version,
			String appName, String clientId, String imei) {
			if (score != null) {
				return score;
			} else {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getAPIUrl("/api/get_switcher_value"));

				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("channel_name",
							channelName));
					nameValuePairs
							.add(new BasicNameValuePair("version", version));
					nameValuePairs
							.add(new BasicNameValuePair("app_name", appName));
					nameValuePairs.add(new BasicNameValuePair("client_id",
							clientId));
					nameValuePairs.add(new BasicNameValuePair("imei",
							imei));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					score = EntityUtils.toString(entity);
					return score;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				return "200";
			}
	}

	/**
	 * Cached like score in its own field; a failed request returns the fallback string without
	 * storing it.
	 */
	public static String whichPlatform(String channelName, String version,
			String appName) {
			if (whichPlatform != null) {
				return whichPlatform;
			} else {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getAPIUrl("/api/which_platform"));

				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("channel_name",
							channelName));
					nameValuePairs
							.add(new BasicNameValuePair("version", version));
					nameValuePairs
							.add(new BasicNameValuePair("app_name", appName));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					whichPlatform = EntityUtils.toString(entity);
					return whichPlatform;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				return "dianjoy";
			}
	}

	public static JSONObject popTask() {
		try {
			// Passes a null parameter map, so the request carries no form fields.
			String taskList = HttpUtils.postToGetString(getAPIUrl("/api/pop_task"), null);
			return new JSONObject(taskList);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONObject popUps(String channelName, String version,
			String appName, String clientId) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(getAPIUrl("/api/pop_ups"));
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("channel_name",
					channelName));
			nameValuePairs.add(new BasicNameValuePair("version", version));
			nameValuePairs.add(new BasicNameValuePair("app_name", appName));
			nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);
			try {
				// A parse failure falls through, after the finally block, to the return null
				// below.
				return new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Sends 100 cover-type requests with varying channel names and prints each result, which is
	 * null on failure.
	 */
	public static void main(String[] argv) {
		for(int i = 0; i < 100; i++){
			JSONObject o = getCoverType("chane12113lname" + i, "1.0", "qq134444啊zxcvzvqrqw", "123123zxcvzxcv12321");
			System.out.println(o);
		}
	}
}
