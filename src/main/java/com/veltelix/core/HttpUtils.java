/*
 * Sends a POST whose body is the map as a UTF-8 URL-encoded form, and returns the response body
 * decoded as a UTF-8 string.
 */
package com.veltelix.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

public class HttpUtils {
	public static String postToGetString(String url, Map<String, String> param)
			throws ClientProtocolException, IOException {
		// A new client is made for each call and shut down in the finally below, so no connection
		// outlives the call, even when execute or reading the body throws.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		// With a null map, the POST goes out with no body.
		if (param != null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : param.entrySet()) {
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(),
						entry.getValue()));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
		}
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// The status code is not looked at, so the body of a 404 or 500 comes back as text
			// just like a 200 one.
			return EntityUtils.toString(entity, HTTP.UTF_8);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
