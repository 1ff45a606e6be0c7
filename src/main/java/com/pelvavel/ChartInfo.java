package com.pelvavel;

/**
 * Title and axis labels of a chart; an empty second value label means a single value axis
 */
public class ChartInfo {

	final String title;
	final String timeLabel;
	final String valueLabel;
	final String secondValueLabel;

	public ChartInfo(String title, String timeLabel, String valueLabel, String secondValueLabel) {
		this.title = title;
		this.timeLabel = timeLabel;
		this.valueLabel = valueLabel;
		this.secondValueLabel = secondValueLabel;
	}
}
