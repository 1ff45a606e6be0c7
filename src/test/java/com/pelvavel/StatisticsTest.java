/*
 * Checks the dashboard's usage and network charts and the users and features tables against a
 * started server, and JChart and the feature and chart caches without one. UI tests build
 * components on the event thread and poll with waitFor, since loading happens in the background.
 * The usage test records listener calls made off the event thread, and the network test keeps one
 * server's answer pending while the client switches to another server. The static caches are
 * cleared before use so state from other tests does not leak in.
 */
package com.pelvavel;

import static com.pelvavel.TestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

import stubs.LicenseServerStub;

/** The usage and network charts, the users and features tables */
public class StatisticsTest {

    /**
     * Gives the last value of the first series of the cached chart for the current feature, or
     * null while no chart or no point exists, so waitFor keeps polling instead of failing.
     */
    private static Number lastUsed() {
        JLicUsageChart.ChartWithData chart = UsageChartCache.getChart(FeatureListCache.getCurrentFeature());
        TimeSeries used = chart == null ? null : chart.data.get(0);
        return used == null || used.isEmpty() ? null : used.getValue(used.getItemCount() - 1);
    }

    @Test
    public void usageChartDrawsTheSelectedFeatureAndItsDrop() throws Exception {
        LicenseServerStub server = startServer();
        // Both caches are static and are cleared so features and charts from earlier tests are not
        // reused.
        FeatureListCache.clear();
        UsageChartCache.clear();
        JDashboard dashboard = onEdt(JDashboard::new);
        assertEquals(Arrays.asList("cad_pro 2.0", "simulator 1.5"), FeatureListCache.getDisplayList());
        waitFor(() -> Integer.valueOf(3).equals(lastUsed()));
        JFreeChart shown = findAll(dashboard, ChartPanel.class).get(0).getChart();
        // The dashboard must show the very chart object held in the cache, not a copy.
        assertSame(UsageChartCache.getChart(FeatureListCache.getCurrentFeature()).chart, shown);
        // A concurrent list, because the listeners may add from any thread while the test thread
        // reads it.
        List<String> offEventThread = new CopyOnWriteArrayList<>();
        UsageChartCache.getChart(FeatureListCache.getCurrentFeature()).data.get(0).addChangeListener(event -> {
            if (!SwingUtilities.isEventDispatchThread()) offEventThread.add("chart data");
        });
        find(dashboard, JComboBox.class).addPropertyChangeListener("enabled", event -> {
            if (!SwingUtilities.isEventDispatchThread()) offEventThread.add("feature box");
        });

        assertEquals("User removed", JsonRequest.get(String.class, "RemoveUser&uid=2"));
        waitFor(() -> {
            // The dashboard is refreshed inside the poll, so every check loads again until the
            // used count drops from 3 to 1.
            dashboard.refresh();
            return Integer.valueOf(1).equals(lastUsed());
        });
        waitFor(button(dashboard, "Refresh")::isEnabled);
        // No chart data change and no enabling of the feature box may have happened off the event
        // thread.
        assertEquals(new ArrayList<String>(), offEventThread);
        server.stop();
    }

    @Test
    public void networkChartDrawsUsersAndDataAndGrows() throws Exception {
        // The second server starts first; startServer connects to each in turn, so the client ends
        // on the server started last.
        LicenseServerStub second = startServer();
        LicenseServerStub server = startServer();
        JDashboard dashboard = onEdt(JDashboard::new);
        JTabbedPaneStatistics statistics = find(dashboard, JTabbedPaneStatistics.class);
        onEdt(() -> {
            dashboard.clean();
            // Index 1 selects the network tab, whose chart is the second ChartPanel found.
            statistics.setSelectedIndex(1);
            return null;
        });
        JFreeChart chart = findAll(statistics, ChartPanel.class).get(1).getChart();
        TimeSeries users = ((TimeSeriesCollection) chart.getXYPlot().getDataset(0)).getSeries(0);
        TimeSeries data = ((TimeSeriesCollection) chart.getXYPlot().getDataset(1)).getSeries(0);
        // One sample yields one point, with 3 users.
        waitFor(() -> users.getItemCount() == 1);
        assertEquals(3, users.getValue(0).intValue());
        assertEquals(ApplicationResourcesBundle.getText("tab.networkStatistics.label.chart.data"),
                chart.getXYPlot().getRangeAxis(1).getLabel());

        // The sample is stamped one second later so it lands in a new Second period and adds a
        // point instead of replacing one.
        server.sample(System.currentTimeMillis() / 1000 + 1);
        onEdt(() -> {
            statistics.refresh();
            return null;
        });
        waitFor(() -> users.getItemCount() == 2 && data.getItemCount() == 2);
        assertTrue(data.getValue(1).longValue() > 0);

        // another server, chosen while the first one's answer is on its way
        waitFor(button(dashboard, "Refresh")::isEnabled);
        long now = System.currentTimeMillis() / 1000;
        server.sample(now + 100);
        second.sample(now + 50);
        // Holds the server object's monitor while the refresh starts; the wait below needs a
        // thread whose stack has both HttpPage and JNetworkStatisticsChart frames, meaning the
        // chart's request is in progress.
        synchronized (server) {
            later(statistics::refresh);
            waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(calls -> Arrays.stream(calls).anyMatch(call ->
                    call.getClassName().equals(HttpPage.class.getName())) && Arrays.stream(calls).anyMatch(call ->
                    call.getClassName().equals(JNetworkStatisticsChart.class.getName()))));
            connect(second.getPort());
            onEdt(() -> {
                dashboard.clean();
                statistics.refresh();
                return null;
            });
        }
        // The second server's point, 50 seconds ahead, must appear, while the first server's late
        // answer, 100 seconds ahead, must not be added.
        waitFor(() -> users.getIndex(new Second(new Date((now + 50) * 1000))) >= 0);
        assertTrue(users.getIndex(new Second(new Date((now + 100) * 1000))) < 0);
        second.stop();
        server.stop();
    }

    @Test
    public void usersAreListedAndRemoved() throws Exception {
        LicenseServerStub server = startServer();
        JLicStatUsers table = onEdt(JLicStatUsers::new);
        table.updateTable();
        waitFor(() -> table.getRowCount() == 3);
        assertNotNull(table.filterHeader);
        // Looked up by name, so the test does not depend on the column's position.
        int action = table.getColumnModel().getColumnIndex("Action");
        assertEquals("bob", table.getValueAt(1, 0));

        // "Yes" confirms the removal and the password answers the prompt that follows.
        Answers answers = new Answers("Yes", PASSWORD);
        // Puts the Action cell into edit mode so its editor component exists to be pressed.
        onEdt(() -> table.editCellAt(1, action));
        // The press is queued, not waited for, because the dialogs it opens are answered by the
        // Answers thread.
        press(table.getEditorComponent());
        answers.texts();
        waitFor(() -> table.getRowCount() == 2);
        // The server itself must now list 2 users, not just the table.
        assertEquals(2, JsonRequest.get(Object[].class, "GetUsers").length);
        onEdt(() -> {
            table.updateModel(JLicStatUsers.User.class, new Object[] { table.new User() });
            table.setTextAreaColumnModel(0);
            return null;
        });
        // With one blank user and a text area column model on column 0, a row height of 18 is
        // expected.
        assertEquals(18, table.getRowHeight(0));

        answers = new Answers("OK");
        // User 2 is already gone, so the server's message "User not found." is shown after the
        // unableToRemove text.
        table.removeUser(2);
        assertTrue(answers.texts().contains(
                ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.unableToRemove") + "User not found."));
        server.stop();
    }

    @Test
    public void featuresAreListedWithTheirCounts() throws Exception {
        LicenseServerStub server = startServer();
        JLicStatFeatures table = onEdt(JLicStatFeatures::new);
        table.updateTable();
        waitFor(() -> table.getRowCount() == 2);
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            columns.add(table.getColumnName(i));
        }
        // Columns must come in this order, with these names.
        assertEquals(Arrays.asList("Feature", "Version", "Licenses", "Used", "Borrowed"), columns);
        assertEquals(Arrays.asList("cad_pro", "2.0", 10, 3, 0), Arrays.asList(table.getValueAt(0, 0),
                table.getValueAt(0, 1), table.getValueAt(0, 2), table.getValueAt(0, 3), table.getValueAt(0, 4)));
        // The second feature is expected to show 1 borrowed license.
        assertEquals(1, table.getValueAt(1, 4));
        server.stop();
    }

    @Test
    public void chartDataIsAddedOrUpdatedAtEachTimestamp() {
        List<TimeSeries> data = new ArrayList<>();
        // createChart fills the list with the series it builds for LicenseUsage, 2 of them here.
        JChart.createChart(new ChartInfo("t", "time", "licenses", ""), LicenseUsage.class, data);
        assertEquals(2, data.size());
        JChart.updateData(data, LicenseUsage.class, Arrays.asList(new LicenseUsage(60, 2, 1), new LicenseUsage(120, 3, 0)));
        // A point at 120 seconds already exists, so its values become 4 and 1 and no third point
        // is added.
        JChart.updateData(data, LicenseUsage.class, Arrays.asList(new LicenseUsage(120, 4, 1)));
        assertEquals(2, data.get(0).getItemCount());
        assertEquals(4, data.get(0).getValue(1).intValue());
        assertEquals(1, data.get(1).getValue(1).intValue());
        // Timestamps are in seconds: 120 becomes a period starting at 120000 milliseconds.
        assertEquals(120000, data.get(0).getTimePeriod(1).getFirstMillisecond());
    }

    @Test
    public void cachesKeepTheSelectedFeatureAndItsChart() throws Exception {
        FeatureListCache.clear();
        UsageChartCache.clear();
        assertNull(FeatureListCache.getCurrentFeature());
        JLicStatFeatures.Feature feature = new JLicStatFeatures.Feature();
        feature.feature = "cad";
        feature.version = "1";
        FeatureListCache.add(feature);
        // With one cached feature, index 1 is out of range and gives no current feature, while
        // index 0 gives it.
        FeatureListCache.setLastSelectedFeature(1);
        assertNull(FeatureListCache.getCurrentFeature());
        FeatureListCache.setLastSelectedFeature(0);
        assertSame(feature, FeatureListCache.getCurrentFeature());

        JLicStatFeatures.Feature again = new JLicStatFeatures.Feature();
        again.feature = "cad";
        again.version = "1";
        // ChartWithData is an inner class, so an enclosing JLicUsageChart is taken from a new
        // dashboard.
        JLicUsageChart.ChartWithData chart = find(new JDashboard(), JLicUsageChart.class).new ChartWithData(null, null);
        UsageChartCache.add(feature, chart);
        // The lookup matches by feature and version rather than by object, and misses once the
        // version differs.
        assertSame(chart, UsageChartCache.getChart(again));
        again.version = "2";
        assertNull(UsageChartCache.getChart(again));
        // Clears the static list so later tests start with no features.
        FeatureListCache.clear();
    }
}
