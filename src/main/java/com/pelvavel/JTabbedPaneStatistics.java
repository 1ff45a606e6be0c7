package com.pelvavel;

import javax.swing.JTabbedPane;

/**
 * The dashboard's statistics: license usage and network charts
 */
public class JTabbedPaneStatistics extends JTabbedPane {

	private final JLicUsageChart licUsageChart = new JLicUsageChart();
	private final JNetworkStatisticsChart networkStatisticsChart = new JNetworkStatisticsChart();

	public JTabbedPaneStatistics() {
		addTab(ApplicationResourcesBundle.getText("tab.statistics.usage"), licUsageChart);
		addTab(ApplicationResourcesBundle.getText("tab.statistics.network"), networkStatisticsChart);
		addChangeListener(evt -> refresh());
	}

	/** Reloads the chart shown */
	public void refresh() {
		if (getSelectedComponent() == licUsageChart) {
			licUsageChart.reload();
		} else {
			networkStatisticsChart.reload();
		}
	}

	public void refreshButtonClicked() {
		refresh();
	}

	/** Forgets the features, charts and network data of the previous server */
	public void clean() {
		FeatureListCache.clear();
		UsageChartCache.clear();
		JNetworkStatisticsChart.clear();
	}
}
