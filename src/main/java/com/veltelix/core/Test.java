/*
 * Builds a parameter map with api_version, serializes it as indented JSON, and encrypts it with
 * AESCoder using the key from the "aes_key" system property. It posts the result as the single
 * field "param" to a local endpoint and prints the reply. The method always returns null.
 */
package com.veltelix.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Test {
	private static final Integer API_VERSION = 1;

	public static JSONArray getTaskList(String sessionKey, String packageName, String channelName){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("session_key", sessionKey);
		param.put("package_name", packageName);
		param.put("channel_name", channelName);
		param.put("api_version", API_VERSION);
		JSONObject jsonToSend = new JSONObject(param);
		try {
			// The argument 3 indents nested levels by three spaces.
			String jsonStr = jsonToSend.toString(3);
			Map<String, String> postParam = new HashMap<String, String>();
			// If "aes_key" is unset, getProperty returns null and getBytes throws a
			// NullPointerException, which the Exception handler below catches.
			postParam.put("param", new String(AESCoder.encrypt(jsonStr.getBytes(), System.getProperty("aes_key").getBytes())));
			String resp = HttpUtils.postToGetString("http://localhost:8000/test_api", postParam);
			System.out.println(resp+1);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] argv){
		
		getTaskList("asdfadsfasdf", "asdfas.comasdfa.cns", "gfan");
	}
}
