/*
 * Holds, in static state shared by all callers, the current server's feature list and the index of
 * the feature picked last. Every method synchronizes on the class, so threads filling and reading
 * the list see it consistently. clear() resets both, so a new server starts again at the first
 * feature.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.List;

/**
 * The features of the current server, as the usage chart lists them
 */
public class FeatureListCache {

	private static final List<JLicStatFeatures.Feature> features = new ArrayList<>();
	/**
	 * Index into features that is never checked when it is set, so it may point past the end.
	 */
	private static int lastSelectedFeature = 0;

	public static synchronized void add(JLicStatFeatures.Feature feature) {
		features.add(feature);
	}

	public static synchronized boolean isEmpty() {
		return features.isEmpty();
	}

	public static synchronized List<String> getDisplayList() {
		List<String> names = new ArrayList<>();
		for (JLicStatFeatures.Feature feature : features) {
			names.add(feature.getDisplayName());
		}
		return names;
	}

	public static synchronized int getLastSelectedFeature() {
		return lastSelectedFeature;
	}

	public static synchronized void setLastSelectedFeature(int index) {
		lastSelectedFeature = index;
	}

	/** @return the last selected feature, null when there is none */
	public static synchronized JLicStatFeatures.Feature getCurrentFeature() {
		// With 3 features, an index of 3 or -1 gives null here instead of throwing.
		return lastSelectedFeature >= 0 && lastSelectedFeature < features.size() ? features.get(lastSelectedFeature) : null;
	}

	public static synchronized void clear() {
		features.clear();
		lastSelectedFeature = 0;
	}
}
