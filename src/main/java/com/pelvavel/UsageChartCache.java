package com.pelvavel;

import java.util.HashMap;
import java.util.Map;

/**
 * The usage chart of each feature with its data, kept while the client stays on one server
 */
public class UsageChartCache {

	private static final Map<String, JLicUsageChart.ChartWithData> charts = new HashMap<>();

	public static synchronized JLicUsageChart.ChartWithData getChart(JLicStatFeatures.Feature feature) {
		return charts.get(feature.getDisplayName());
	}

	public static synchronized void add(JLicStatFeatures.Feature feature, JLicUsageChart.ChartWithData chart) {
		charts.put(feature.getDisplayName(), chart);
	}

	public static synchronized void clear() {
		charts.clear();
	}
}
