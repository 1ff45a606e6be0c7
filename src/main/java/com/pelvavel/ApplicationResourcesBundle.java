/*
 * Reads the client's texts and version from one resource bundle, loaded once when the class
 * initializes. The varargs lookup fills the numbered placeholders with MessageFormat.
 */
package com.pelvavel;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives access to the client's texts and version, kept in ApplicationResources.properties
 */
public class ApplicationResourcesBundle {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.pelvavel.ApplicationResources");

	public static String getText(String key) {
		return bundle.getString(key);
	}

	public static String getText(String key, Object... args) {
		// MessageFormat fills {0}, {1} and so on in the stored pattern, so a pattern "Client {0}"
		// with "2.1" gives "Client 2.1".
		return MessageFormat.format(bundle.getString(key), args);
	}

	public static String getVersion() {
		return bundle.getString("application.version");
	}
}
