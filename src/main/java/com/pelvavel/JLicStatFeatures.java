/*
 * Fills the features table asynchronously from the server's GetFeatures answer. Feature mirrors
 * one JSON record of that answer.
 */
package com.pelvavel;

/**
 * The features table
 */
public class JLicStatFeatures extends JTableExt {

	@Override
	public synchronized void updateTable() {
		JsonRequest.get((Feature[] result) -> updateModel(Feature.class, result), Feature[].class, "GetFeatures");
	}

	public static class Feature {

		public String feature;
		public String version;
		public Integer licenses;
		public Integer used;
		public Integer borrowed;
		/**
		 * These fields are package-private, yet Gson still fills them from JSON by name.
		 */
		int licenseKey0;
		int licenseKey1;
		int licenseKey2;
		int licenseKey3;
		int licenseKey4;
		int licenseKey5;

		String getDisplayName() {
			return feature + " " + version;
		}
	}
}
