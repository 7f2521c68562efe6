package com.veltelix.core;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EncryptHelper {
	// Posts the map as JSON, AES-encrypted under the setting aes_key, in the form field "param"; empty on failure
	public static String postMapToUrl(String url, Map<String, Object> param) {
		try {
			// If aes_key is unset, getProperty gives null and that NullPointerException is not
			// caught here.
			String jsonStr = new JSONObject(param).toString();
			Map<String, String> postParam = new HashMap<String, String>();
			// The Base64 bytes are ASCII, so the platform charset turns them into text unchanged.
			postParam.put("param", new String(AESCoder.encrypt(
					jsonStr.getBytes("UTF-8"), System.getProperty("aes_key").getBytes())));
			return HttpUtils.postToGetString(url, postParam);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
