/*
 * Draws a time-series chart of license usage for the feature chosen in a combo box and keeps it
 * updated. A reload is triggered by the UpdateScheduler observer or by a new selection. It fills
 * the shared feature cache if that cache is empty, then starts a background thread. The thread
 * takes the feature's cached chart, or creates and caches one, and swaps it into the panel on the
 * event thread. It then keeps asking the server for statistics newer than the chart's last
 * timestamp until no full batch remains. A one-permit semaphore lets only one reload run at a
 * time; overlapping requests are dropped rather than queued.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.time.TimeSeries;

public class JLicUsageChart extends javax.swing.JPanel implements Observer {

  private javax.swing.JPanel chartPanel;
  private javax.swing.JComboBox<Object> featuresComboBox;
  /**
   * A single permit taken in reload and released either on the early return in getLicenseUsage or
   * at the end of its worker thread.
   */
  private Semaphore sem = new Semaphore(1);

  /**
   * Pairs a chart with the series it draws. It also records where the last fetch stopped, so the
   * next request asks only for newer samples.
   */
  class ChartWithData {

    final JFreeChart chart;
    final List<TimeSeries> data;
    int lastTimestamp;
    int lastUsed;

    ChartWithData(JFreeChart chart, List<TimeSeries> data) {
      this.chart = chart;
      this.data = data;
      // The first request for a new chart asks for samples newer than timestamp 1.
      this.lastTimestamp = 1;
      // The usage value used to extend the series when a fetch returns nothing new.
      this.lastUsed = 0;
    }
  }

  public JLicUsageChart() {
    initComponents();

    // Hands the panel to LicserverClient before any data is loaded.
    LicserverClient.setChartPanel((ChartPanel) chartPanel);

    // Runs a synchronous GetFeatures request only when no earlier panel has filled the shared
    // cache.
    if (FeatureListCache.isEmpty()) {
      getFeaturesList();
    }
    createFeatureListFromCache();
  }

  private void createFeatureListFromCache() {
    List<String> featureList = new ArrayList<>(FeatureListCache.getDisplayList());
    featuresComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(featureList.toArray()));
    // Restores the index stored in the cache, so a new panel opens on the feature chosen before.
    selectFeature(FeatureListCache.getLastSelectedFeature());
  }

  @Override
  public void update(Observable argObservable, Object o) {
    // Only notifications from UpdateScheduler start a reload; other observables are ignored.
    if (argObservable instanceof UpdateScheduler) {
      reload();
    }
  }

  void reload() {
    // If a load is already running, tryAcquire fails and this call does nothing at all, with no
    // retry.
    if (sem.tryAcquire()) {
      if (FeatureListCache.isEmpty()) {
        getFeaturesList();
        // Rebuilding the model and selecting an index can fire the combo box's action listener,
        // which calls reload again. Because the permit is already held here, that nested call does
        // nothing.
        createFeatureListFromCache();
      }
      getLicenseUsage();
    }
  }

  private void selectFeature(int featureIndex) {
    // Out-of-range indexes, including -1 for no stored selection, leave the combo box as it is.
    if (featureIndex >= 0 && featureIndex < featuresComboBox.getItemCount()) {
      featuresComboBox.setSelectedIndex(featureIndex);
    }
  }

  private void getFeaturesList() {
    JLicStatFeatures.Feature[] features
            = JsonRequest.get(JLicStatFeatures.Feature[].class, "GetFeatures");
    // A null reply leaves the cache empty, so the next reload tries again.
    if (features != null) {
      for (JLicStatFeatures.Feature f : features) {
        FeatureListCache.add(f);
      }
    }
  }

  private void getLicenseUsage() {
    // Stores the combo box index first, so the cache's current feature matches what is on screen.
    FeatureListCache.setLastSelectedFeature(featuresComboBox.getSelectedIndex());
    final JLicStatFeatures.Feature selectedFeature = FeatureListCache.getCurrentFeature();
    if (selectedFeature == null) {
      // Without a feature no thread is started, so the permit must be released here or every later
      // reload would be blocked.
      sem.release();
      return;
    }
    new Thread(() -> {
      SwingUtilities.invokeLater(() -> {
        featuresComboBox.setEnabled(false);
        // The combo box and the dashboard refresh button stay disabled until every batch for this
        // feature has been fetched.
        JDashboard.enableRefreshButton(false);
      });
      ChartWithData chartWithData = UsageChartCache.getChart(selectedFeature);
      if (chartWithData == null) {
        List<TimeSeries> data = new ArrayList<>();
        // The chart is built around the empty list, so series added to data later appear in this
        // chart.
        JFreeChart chart = JChart.createChart(chartInfo, LicenseUsage.class, data);
        chartWithData = new ChartWithData(chart, data);
        UsageChartCache.add(selectedFeature, chartWithData);
      }
      // the chart shown and its data change on the event thread only, in the order they are fetched
      final ChartWithData shownChart = chartWithData;
      SwingUtilities.invokeLater(() -> {
        shownChart.chart.setBackgroundPaint(chartPanel.getBackground());
        ((ChartPanel) chartPanel).setChart(shownChart.chart);

        // Redraws stay off while the batches are added and are turned back on in the last
        // event-thread task.
        shownChart.chart.setNotify(false);
      });
      // Each call fetches and applies one batch. The loop stops when a call reports there is
      // nothing more to fetch.
      while (getDataAndUpdateChart(chartWithData, selectedFeature)) {
      }
      SwingUtilities.invokeLater(() -> {
        shownChart.chart.setNotify(true);
        featuresComboBox.setEnabled(true);
        JDashboard.enableRefreshButton(true);
      });
      // Released on the worker thread after the closing tasks are queued, so the next reload may
      // begin before those tasks run.
      sem.release();
    }
    ).start();
  }

  /**
   * Asks for up to numOfStats samples newer than lastTimestamp for one feature, identified by
   * name, version and its six license keys.
   */
  private LicenseUsage[] getFeatureStatistics(int lastTimestamp, JLicStatFeatures.Feature feature, int numOfStats) {
    final String requestFormat
            = "GetFeatureStatistics"
            + "&featureName=%s"
            + "&featureVersion=%s"
            + "&timestamp=%d"
            + "&timeDirection=%s"
            + "&numOfStats=%d"
            + "&licenseKey0=%d"
            + "&licenseKey1=%d"
            + "&licenseKey2=%d"
            + "&licenseKey3=%d"
            + "&licenseKey4=%d"
            + "&licenseKey5=%d";
    String statsRequest = String.format(requestFormat,
            feature.feature,
            feature.version,
            lastTimestamp,
            "newer",
            numOfStats,
            feature.licenseKey0,
            feature.licenseKey1,
            feature.licenseKey2,
            feature.licenseKey3,
            feature.licenseKey4,
            feature.licenseKey5
    );
    // The result can be null; callers treat null as the end of fetching.
    return JsonRequest.get(LicenseUsage[].class, statsRequest);
  }

  private void updateTimestamps(ArrayList<LicenseUsage> newStats, ChartWithData usageStats) {
    // The last element is taken as the newest sample, which relies on the server returning samples
    // oldest first.
    usageStats.lastTimestamp = newStats.get(newStats.size() - 1).timestamp;
    usageStats.lastUsed = newStats.get(newStats.size() - 1).used;
  }

  private boolean getDataAndUpdateChart(ChartWithData usageStats, JLicStatFeatures.Feature feature) {
    // A full batch of 128 means more may be waiting. Any shorter non-empty batch still returns
    // true, so the loop asks once more and stops on the empty reply.
    final int max_stats_per_request = 128;

    // current time in seconds, rounded down to the full minute
    int roundedTimestamp = (int) (System.currentTimeMillis() / 60000 * 60);

    boolean ret = true;
    LicenseUsage statistics[] = getFeatureStatistics(usageStats.lastTimestamp, feature, max_stats_per_request);
    if (statistics == null) {
      // A failed request ends the loop without touching the chart or its timestamps.
      return false;
    }
    ArrayList<LicenseUsage> stats = new ArrayList<>(Arrays.asList(statistics));
    if (statistics.length == 0) {
      // no new data: extend the series up to the current minute
      // with the last known usage value
      if (roundedTimestamp <= usageStats.lastTimestamp) {
        // The series already reaches the current minute, so nothing is added.
        return false;
      }
      // The padding point carries the last known usage at the current minute. Returning false
      // stops the loop, because there is nothing newer to fetch.
      stats.add(new LicenseUsage(roundedTimestamp, usageStats.lastUsed, 0));
      ret = false;
    }
    updateTimestamps(stats, usageStats);
    // The list is handed to the event thread and is not changed after this, so the chart update
    // sees a fixed batch.
    SwingUtilities.invokeLater(() -> JChart.updateData(usageStats.data, LicenseUsage.class, stats));
    // The cache is updated after every batch, so a later reload for this feature resumes from the
    // new timestamps.
    UsageChartCache.add(feature, usageStats);
    return ret;
  }

  @SuppressWarnings("unchecked")
  private void initComponents() {

    // An empty placeholder chart that getLicenseUsage later swaps out with setChart.
    chartPanel = new ChartPanel(ChartFactory.createLineChart("", "", "", null, PlotOrientation.HORIZONTAL, true, true, true), true, true, true, true, true);
    featuresComboBox = new javax.swing.JComboBox<>();

    javax.swing.GroupLayout chartPanelLayout = new javax.swing.GroupLayout(chartPanel);
    chartPanel.setLayout(chartPanelLayout);
    chartPanelLayout.setHorizontalGroup(
            chartPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
    );
    chartPanelLayout.setVerticalGroup(
            chartPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 401, Short.MAX_VALUE)
    );

    javax.swing.JLabel featureLabel = new javax.swing.JLabel();
    featureLabel.setText(ApplicationResourcesBundle.getText("tab.licUsageChart.label.feature"));

    featuresComboBox.addActionListener(this::featuresComboBoxActionPerformed);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGap(10, 10, 10)
                                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addComponent(featureLabel)
                                                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                    .addComponent(featuresComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                    .addGap(0, 330, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(chartPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addContainerGap())
    );
    layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(featureLabel)
                            .addComponent(featuresComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(chartPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addContainerGap())
    );
  }

  private void featuresComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
    JComboBox box = (JComboBox) evt.getSource();
    // Stores the user's choice before reload, so getLicenseUsage resolves the feature that was
    // just picked.
    FeatureListCache.setLastSelectedFeature(box.getSelectedIndex());
    reload();
  }

  /**
   * Shared by every panel and passed to JChart.createChart for each new chart. The titles are read
   * once, when the class is loaded.
   */
  private static final ChartInfo chartInfo = new ChartInfo(ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.title"),
          ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.time"),
          ApplicationResourcesBundle.getText("tab.licUsageChart.label.chart.licensesNo"),
          "");
}
