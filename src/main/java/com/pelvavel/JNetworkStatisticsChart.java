/*
 * Shows a network statistics line chart built by JChart and fills it step by step from the server
 * on one background thread. Each reload, triggered by an UpdateScheduler notification, cancels the
 * running fetch and, if clear() was requested, queues a task that empties the series and rewinds
 * the timestamps. It then queues a new fetch, and the single-thread executor runs these tasks in
 * submission order. The fetch requests records from lastDataTimestamp on, pushes each batch to the
 * chart on the Swing event thread, and stops once a request no longer advances the timestamp.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.time.TimeSeries;

/**
 * A network utilisation chart
 */
public class JNetworkStatisticsChart extends JPanel implements Observer {

    /** Configuration for network utilisation chart */
    private static final ChartInfo chartInfo = new ChartInfo(ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.title"),
	                                                         ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.time"),
	                                                         ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.usersNo"),
	                                                         ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.data"));

    private JFreeChart networkStatisticsChart;
    /**
     * The series JChart builds the chart from and later appends to; the fetch and clear tasks
     * change them only through invokeLater.
     */
    private List<TimeSeries> chartData = new ArrayList<TimeSeries>();
    private JPanel chartPanel;
    /**
     * Timestamp of the newest record received, sent as lastUpdateTime on the next request.
     */
    private long lastDataTimestamp = 0;
    /**
     * Value of lastDataTimestamp after the previous request; when a request leaves the two equal,
     * the fetch loop ends.
     */
    private long previousDataTimestamp = 0;
    private Future<?> future = null;
    /**
     * One worker thread, so a clear task always runs before any fetch submitted after it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Static, so one clear() request is shared by every instance and consumed by the first reload
     * that sees it.
     */
    private static final AtomicBoolean reset = new AtomicBoolean(false);

    public JNetworkStatisticsChart() {
    	initComponents();
       	// initComponents must run first, because the chart is installed into the chartPanel it
       	// creates and takes that panel's background colour.
       	networkStatisticsChart = JChart.createChart(chartInfo, NetworkStatistics.class, chartData);
       	networkStatisticsChart.setBackgroundPaint(chartPanel.getBackground());
       	((ChartPanel) chartPanel).setChart(networkStatisticsChart);
    }

    @Override
    public void update(Observable observable, Object value) {
        if (observable instanceof UpdateScheduler) {
            reload();
        }
    }

    private void stop() {
		if(future != null) {
			// Cancelling with interruption sets the flag that the fetch loop checks before each
			// request.
			future.cancel(true);
		}
	}

    synchronized void reload() {
    	stop();
    	// getAndSet(false) both reads and resets the flag, so the series are emptied once per
    	// clear() call.
    	if(reset.getAndSet(false)) {
            // in turn after the cancelled task, which may still be writing
            executor.submit(() -> {
                SwingUtilities.invokeLater(() -> {
                    for(TimeSeries serie : chartData) {
                    	serie.clear();
                    }
                });
                lastDataTimestamp = 0;
                previousDataTimestamp = 0;
            });
        }
    	getNetworkStatistics();
    }

    static synchronized void clear() {
        reset.set(true);
    }

    private synchronized void getNetworkStatistics() {
    	// twelve hours in seconds
    	final int interval = 43200;
    	future = executor.submit(()-> {
    		// The refresh button and chart notifications stay off for the whole load so the chart
    		// is not redrawn per batch; both are restored after the loop.
    		SwingUtilities.invokeLater(() -> {
    			JDashboard.enableRefreshButton(false);
    			networkStatisticsChart.setNotify(false);
    		});
    		while(!Thread.currentThread().isInterrupted()) {
    			NetworkStatistics[] statistics = JsonRequest.get(NetworkStatistics[].class, "GetNetworkStatistics&lastUpdateTime=" + lastDataTimestamp + "&timeInterval=" + interval);
    			 if(statistics != null && statistics.length > 0) {
    				 // The array comes from this request only and the loop does not touch it
    				 // again, so the event thread can read it later.
    				 SwingUtilities.invokeLater(() -> JChart.updateData(chartData, NetworkStatistics.class, Arrays.asList(statistics)));
    				 lastDataTimestamp = statistics[statistics.length - 1].timestamp;
    			 }
    			 // Example: starting from 0, a batch ending at 1000 moves lastDataTimestamp to
    			 // 1000 and the loop repeats; if the next request returns nothing, both values
    			 // stay 1000 and the loop ends. An empty first reply ends it at once, since both
    			 // are 0.
    			 if(lastDataTimestamp == previousDataTimestamp){
    				 break;
    			 }
    			 previousDataTimestamp = lastDataTimestamp;
    		}
    		SwingUtilities.invokeLater(() -> {
    			networkStatisticsChart.setNotify(true);
    			JDashboard.enableRefreshButton(true);
    		});
    	});
    }

    private void initComponents() {
        chartPanel = new ChartPanel(ChartFactory.createLineChart("",
                "",
                "",
                null,
                PlotOrientation.HORIZONTAL,
                true,
                true,
                true), true, true, true, true, true);

        GroupLayout chartPanelLayout = new GroupLayout(chartPanel);
        chartPanel.setLayout(chartPanelLayout);
        chartPanelLayout.setHorizontalGroup(
            chartPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        chartPanelLayout.setVerticalGroup(
            chartPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }
}
