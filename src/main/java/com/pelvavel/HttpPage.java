/*
 * Fetches a URL's body as UTF-8 text, with a POST of the given UTF-8 body when one is passed and a
 * plain GET otherwise. get() turns any I/O failure, including a status other than 200, into null.
 */
package com.pelvavel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a page from an HTTP server, optionally posting a body as it is
 */
public class HttpPage {

	public static String get(String url) {
		return get(url, null);
	}

	/** @return the answer's body, or null when the request fails */
	public static String get(String url, String post) {
		try {
			return getContent(url, post);
		} catch (IOException e) {
			return null;
		}
	}

	public static String getContent(String url, String post) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Waits at most 3 seconds to connect and 20 seconds for each read, so a dead server blocks
		// the calling thread only briefly.
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(20000);
		if (post != null) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(post.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status other than 200, such as a redirect or a 404, becomes an IOException, so an
		// error page's body is never returned as content.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			in.transferTo(content);
			return content.toString(StandardCharsets.UTF_8);
		}
	}
}
