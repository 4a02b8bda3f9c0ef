/*
 * Sends one GET and returns only its status code. The body is never read, and the connection is
 * disconnected in every case, even when getResponseCode throws.
 */
package com.cyleren.android.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomHTTPClient {

	/** Sends a GET with the given user agent and returns the HTTP status. */
	public static int executeHttpGet(String url, String userAgent) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", userAgent);
			return conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
	}
}
