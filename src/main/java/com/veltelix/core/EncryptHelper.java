package com.veltelix.core;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EncryptHelper {
	private static final String KEY = "0123456789abcdef";

	// Posts the map as JSON, AES-encrypted, in the form field "param"; null on failure
	public static String postMapToUrl(String url, Map<String, Object> param) {
		try {
			String jsonStr = new JSONObject(param).toString();
			Map<String, String> postParam = new HashMap<String, String>();
			postParam.put("param", new String(AESCoder.encrypt(
					jsonStr.getBytes("UTF-8"), KEY.getBytes())));
			return HttpUtils.postToGetString(url, postParam);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
