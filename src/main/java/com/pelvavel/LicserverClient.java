/*
 * Builds the client's main panel: an editable server address box with a connect button, above ten
 * tabs on the left. The server addresses live in static state, and every request uses the current
 * one. The selected tab is the one this class registers with the UpdateScheduler; switching tabs
 * moves that registration and refreshes the new tab. The tabs start disabled until
 * setEnabledPane(true) is called.
 */
package com.pelvavel;

import java.awt.BorderLayout;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

/**
 * The content of the client window: the server address on top, the tabs on the left
 */
public class LicserverClient extends JPanel {

	/**
	 * Static, so getCurrentServerAddress works from any class without a panel reference. Localhost
	 * is set as the current server before any panel exists.
	 */
	static final ServerAddressCollection serverAddresses = new ServerAddressCollection();
	private static ChartPanel chartPanel;

	static {
		serverAddresses.setServer(new ServerAddress("localhost"));
	}

	private final JComboBox<Object> serverComboBox = new JComboBox<>();
	private final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
	private final JDashboard dashboard;
	private LicserverGUITab selectedTab;

	public LicserverClient() {
		serverComboBox.setEditable(true);
		updateServerList();
		JButton connectButton = new JButton(ApplicationResourcesBundle.getText("button.connect"));
		connectButton.addActionListener(evt -> tryToConnectToSelectedServer());
		JPanel serverPanel = new JPanel(new BorderLayout(5, 5));
		serverPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		serverPanel.add(new JLabel(ApplicationResourcesBundle.getText("client.label.server")), BorderLayout.WEST);
		serverPanel.add(serverComboBox, BorderLayout.CENTER);
		serverPanel.add(connectButton, BorderLayout.EAST);

		dashboard = new JDashboard();
		JConfigFile configFile = new JConfigFile();
		// Registers the config file tab for login notices from the shared login pane.
		JLoginPane.getInstance().addObserver(configFile);
		addTab("tab.title.dashboard", dashboard);
		addTab("tab.title.users", new TableTab(new JLicStatUsers()));
		addTab("tab.title.features", new TableTab(new JLicStatFeatures()));
		addTab("tab.title.licenseManagement", new JLicenseManagementPanel());
		addTab("tab.title.configFile", configFile);
		addTab("tab.title.hal", new JHalTab());
		addTab("tab.title.logConfig", new JLogConfig());
		addTab("tab.title.logViewer", new JLogViewer());
		addTab("tab.title.misc", new JMiscTab());
		addTab("tab.title.payPerUse", new JPayPerUse());
		// Starts on the dashboard, which is the first tab added, so the scheduler has an observer
		// before any tab change.
		selectedTab = dashboard;
		UpdateScheduler.getInstance().addObserver(selectedTab);
		tabbedPane.addChangeListener(evt -> selectTab());

		setLayout(new BorderLayout());
		add(serverPanel, BorderLayout.NORTH);
		add(tabbedPane, BorderLayout.CENTER);
		setEnabledPane(false);
	}

	public static String getCurrentServerAddress() {
		return serverAddresses.getCurrentServer().toString();
	}

	public static void setChartPanel(ChartPanel panel) {
		chartPanel = panel;
	}

	/** Connects to the address chosen on top */
	public void tryToConnectToSelectedServer() {
		ServerAddress previousServer = serverAddresses.getCurrentServer();
		// Reads the editor's text rather than the selected item, so a typed address that is not
		// yet in the list is used.
		serverAddresses.setServer(new ServerAddress(serverComboBox.getEditor().getItem().toString()));
		updateServerList();
		ServerStateMonitor.getServerStatus();
		// Cached features and charts belong to one server, so they are dropped only when the
		// address changes. Equality ignores case, so retyping the same address in other letters
		// keeps them.
		if (!serverAddresses.getCurrentServer().equals(previousServer)) {
			dashboard.clean();
		}
		refresh();
	}

	public void refresh() {
		selectedTab.refresh();
	}

	/** Enables or disables the tabs, as the server answers or not */
	public void setEnabledPane(boolean enabled) {
		// Queued to the event thread, so it can be called from any thread. The pane and each of
		// its tabs are switched together.
		SwingUtilities.invokeLater(() -> {
			tabbedPane.setEnabled(enabled);
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				tabbedPane.setEnabledAt(i, enabled);
			}
		});
	}

	private void addTab(String titleKey, LicserverGUITab tab) {
		// The cast requires each tab to be a Component as well as a LicserverGUITab.
		tabbedPane.addTab(ApplicationResourcesBundle.getText(titleKey), (java.awt.Component) tab);
	}

	private void updateServerList() {
		// Rebuilds the model from the collection each time, so new addresses appear, then selects
		// the current server.
		serverComboBox.setModel(new DefaultComboBoxModel<>(serverAddresses.getAllServers().toArray()));
		serverComboBox.setSelectedItem(serverAddresses.getCurrentServer());
	}

	private void selectTab() {
		// Moves the scheduler registration from the old tab to the new one, so periodic refreshes
		// follow the shown tab, then refreshes it at once.
		UpdateScheduler.getInstance().deleteObserver(selectedTab);
		// Every component of tabbedPane is added through addTab as a LicserverGUITab, so this cast
		// holds.
		selectedTab = (LicserverGUITab) tabbedPane.getSelectedComponent();
		UpdateScheduler.getInstance().addObserver(selectedTab);
		selectedTab.refresh();
	}

	/** A table tab: refreshing it updates its table from the server */
	private static class TableTab extends JScrollPane implements LicserverGUITab {

		private final JTableExt table;

		TableTab(JTableExt table) {
			super(table);
			this.table = table;
		}

		@Override
		public void refresh() {
			// Both tab selection and scheduler ticks end here, reloading the table from the
			// server.
			table.updateTable();
		}

		@Override
		public void update(Observable observable, Object arg) {
			refresh();
		}
	}
}
