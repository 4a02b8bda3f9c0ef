package com.cyleren.android.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomHTTPClient {

	/** Sends a GET with the given user agent and returns the response body. */
	public static String executeHttpGet(String url, String userAgent) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", userAgent);
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line).append('\n');
			}
			rd.close();
			return sb.toString();
		} finally {
			conn.disconnect();
		}
	}
}
