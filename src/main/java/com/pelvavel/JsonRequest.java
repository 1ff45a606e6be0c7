package com.pelvavel;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import javax.swing.SwingUtilities;

/**
 * Sends a JSON request to the current license server: {@code <server>?json=<request>}
 */
public class JsonRequest {

	/** @return the answer as an object of the given class, or null when the request fails */
	public static <T> T get(Class<T> argClass, String request) {
		return parse(HttpPage.get(getUrl(request)), argClass);
	}

	public static <T> void get(JsonRequester<T> requester, Class<T> argClass, String request) {
		get(requester, argClass, request, null);
	}

	/** Sends the request off the event thread and hands a non-null result to the requester on it */
	public static <T> void get(JsonRequester<T> requester, Class<T> argClass, String request, String post) {
		String url = getUrl(request);
		new Thread(() -> {
			T result = parse(HttpPage.get(url, post), argClass);
			if (result != null) {
				SwingUtilities.invokeLater(() -> requester.processResult(result));
			}
		}).start();
	}

	private static String getUrl(String request) {
		return LicserverClient.getCurrentServerAddress() + "?json=" + request;
	}

	private static <T> T parse(String content, Class<T> argClass) {
		try {
			return new Gson().fromJson(content, argClass);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
