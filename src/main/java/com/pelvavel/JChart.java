package com.pelvavel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Time series charts of data classes: a public field "timestamp" (seconds) and one series per other public field
 */
public class JChart {

	/**
	 * Creates the chart and its series, one per data field of the class, into the data list.
	 * With a second value label, the second series is drawn against a second value axis.
	 */
	public static JFreeChart createChart(ChartInfo info, Class argClass, List<TimeSeries> data) {
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		TimeSeriesCollection secondDataset = new TimeSeriesCollection();
		for (Field field : getDataFields(argClass)) {
			TimeSeries series = new TimeSeries(getSeriesName(field));
			data.add(series);
			if (!info.secondValueLabel.isEmpty() && data.size() == 2) {
				secondDataset.addSeries(series);
			} else {
				dataset.addSeries(series);
			}
		}
		JFreeChart chart = ChartFactory.createTimeSeriesChart(info.title, info.timeLabel, info.valueLabel, dataset,
				true, true, false);
		// counts: whole numbers from zero
		NumberAxis valueAxis = (NumberAxis) chart.getXYPlot().getRangeAxis();
		valueAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		valueAxis.setAutoRangeIncludesZero(true);
		if (secondDataset.getSeriesCount() > 0) {
			XYPlot plot = chart.getXYPlot();
			plot.setRangeAxis(1, new NumberAxis(info.secondValueLabel));
			plot.setDataset(1, secondDataset);
			plot.mapDatasetToRangeAxis(1, 1);
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
			plot.setRenderer(1, renderer);
		}
		return chart;
	}

	/** Adds or updates each item's point at its timestamp */
	public static void updateData(List<TimeSeries> data, Class argClass, List<?> items) {
		List<Field> fields = getDataFields(argClass);
		try {
			for (Object item : items) {
				Second time = new Second(new Date(((Number) argClass.getField("timestamp").get(item)).longValue() * 1000));
				for (int i = 0; i < fields.size(); i++) {
					data.get(i).addOrUpdate(time, (Number) fields.get(i).get(item));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static List<Field> getDataFields(Class argClass) {
		List<Field> fields = new ArrayList<>();
		for (Field field : argClass.getFields()) {
			if (!field.getName().equals("timestamp")) {
				fields.add(field);
			}
		}
		return fields;
	}

	private static String getSeriesName(Field field) {
		return field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
	}
}
