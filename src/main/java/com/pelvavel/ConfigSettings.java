package com.pelvavel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the license server's config file: a key to its values, as the server reads and saves them
 */
public class ConfigSettings extends LinkedHashMap<String, List<String>> {

	public static final String LOG_FILE_PARAM = "LOG_FILE";
	public static final String LOG_FORMAT_PARAM = "LOG_FORMAT";
	public static final String LOG_EXCLUDE_PARAM = "LOG_EXCLUDE";
	public static final String LOGFILE_ROTATE_INTERVAL_PARAM = "LOGFILE_ROTATE_INTERVAL";

	/** Usage and log format as shown to the saved value */
	public static final Map<String, String> USAGE_FORMAT_TYPE_SAVED_PARAM_MAP = Map.of(
			"Normal", "normal",
			"Extended", "extended");

	/** Log rotation as shown to the saved value */
	public static final Map<String, String> USAGE_ROTATION_TYPE_SAVED_PARAM_MAP = Map.of(
			"None", "none",
			"Daily", "daily",
			"Weekly", "weekly",
			"Monthly", "monthly");

	/** @return the value that removes its key when saved */
	public static List<String> getNoKeyElement() {
		return new ArrayList<>();
	}

	public boolean isKeyPresent(String key) {
		return get(key) != null && !get(key).isEmpty();
	}

	public String getSingleResult(String key) {
		return get(key).get(0);
	}

	public static String translateSavedValueToUsageFormat(String savedValue) {
		return translate(USAGE_FORMAT_TYPE_SAVED_PARAM_MAP, savedValue);
	}

	public static String translateSavedValueToRotationType(String savedValue) {
		return translate(USAGE_ROTATION_TYPE_SAVED_PARAM_MAP, savedValue);
	}

	private static String translate(Map<String, String> map, String savedValue) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(savedValue)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
