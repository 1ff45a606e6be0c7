/*
 * A Swing dashboard panel that shows a license server's host details, IP addresses, user and
 * license counts and uptime, with restart and shutdown buttons and a statistics tab pane on the
 * right. The constructor builds every child component first, and all other methods rely on those
 * fields already existing. When an UpdateScheduler notifies the panel, refresh reads the current
 * Status from ServerStateMonitor, and setValues formats it into the labels and the IP list. Each
 * refresh is then passed on to the statistics pane. The restart and shutdown buttons hand action
 * objects to LicenseServerControl's confirmation dialog, and the refresh button forwards to the
 * statistics pane only while other code has it enabled.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * JDashboard is a panel to visualize general
 * License server's and OS' information and 
 * statistics.
 */
public class JDashboard extends JPanel implements LicserverGUITab {

	/**
	 * Default constructor
	 */
	public JDashboard() {
		// Until the first successful refresh, the value labels show placeholder texts from the
		// resource bundle rather than live server data.
		initComponents();
	}
	
	@Override
	public void refresh() {
		// If no status is available yet, the labels keep whatever they showed before, but the
		// statistics pane below is still refreshed.
		if (ServerStateMonitor.getServerStatus() != null) {
			setServerState();
		}
		// This runs on every refresh, whether or not a server status was found.
		tabbedPaneStatistics.refresh();
	}

	@Override
	public void update(Observable argObservable, Object arg) {
		// The notification argument is ignored. Only an UpdateScheduler source triggers a refresh,
		// so notifications from any other Observable this panel is registered with are silently
		// dropped.
		if (argObservable instanceof UpdateScheduler) {
			refresh();
		}
	}
	
	public void clean(){
		// Only the statistics pane is cleared; the dashboard's own labels and IP list keep their
		// last values.
		tabbedPaneStatistics.clean();
	}
	
	/**
	 * Initializes all the elements that compose this panel.
	 * This method is called from the constructor.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		addrIPScrollPane = new JScrollPane();
		listIP = new JList();
		statistic = new JPanel();
		labelUsersLb = new JLabel();
		labelLicensesLb = new JLabel();
		labelUsers = new JLabel();
		labelLicenses = new JLabel();
		generalPanel = new JPanel();
		labelHostnameLB = new JLabel();
		labelPortLB = new JLabel();
		labelVersionLB = new JLabel();
		labelUptimeLB = new JLabel();
		labelHalLB = new JLabel();
		labelPlatformLB = new JLabel();
		labelExtLogLB = new JLabel();
		labelMachineLB = new JLabel();
		labelHostname = new JLabel();
		labelPort = new JLabel();
		labelMachineType = new JLabel();
		labelExtendedLog = new JLabel();
		labelPlatform = new JLabel();
		labelHal = new JLabel();
		labelUptime = new JLabel();
		labelVersion = new JLabel();
		labelUsernameLB = new JLabel();
		labelUsername = new JLabel();
		administrationPanel = new JPanel();
		restartButton = new JButton();
		shutdownButton = new JButton();
		descriptionLabel = new JLabel();
		refreshButton = new JButton();
		tabbedPaneStatistics = new JTabbedPaneStatistics();

		// With 1100 by 707 as the preferred size, the layout's default sizes below fit this panel
		// when it is shown at its preferred size.
		setPreferredSize(new Dimension(1100, 707));

		addrIPScrollPane.setBorder(BorderFactory.createTitledBorder("IP Address(es)"));

		// Giving the list a light grey background and a default cursor makes the IP list read as
		// display-only text rather than a selectable control.
		listIP.setBackground(new Color(240, 240, 240));
		listIP.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		addrIPScrollPane.setViewportView(listIP);

		statistic.setBorder(BorderFactory.createTitledBorder("General Statistics"));

		// The left-hand labels are captions. Their partners labelUsers and labelLicenses start
		// with bundle texts that setValues later overwrites with st.users and st.licenses.
		labelUsersLb.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.usersLogged"));

		labelLicensesLb.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.featuresNo"));

		labelUsers.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.usersLogged"));

		labelLicenses.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.featuresNo"));

		// GroupLayout needs every child placed in both the horizontal and the vertical group. A
		// component added to only one of them makes layout fail, so any new label must be added to
		// both.
		GroupLayout statisticLayout = new GroupLayout(statistic);
		statistic.setLayout(statisticLayout);
		statisticLayout.setHorizontalGroup(
			statisticLayout.createParallelGroup(Alignment.LEADING).addGroup(statisticLayout.createSequentialGroup().addContainerGap()
					.addGroup(statisticLayout.createParallelGroup(Alignment.TRAILING).addComponent(labelLicensesLb).addComponent(labelUsersLb))
					.addPreferredGap(ComponentPlacement.UNRELATED).addGroup(statisticLayout.createParallelGroup(Alignment.LEADING).addComponent(labelLicenses).addComponent(labelUsers)).addContainerGap(448, Short.MAX_VALUE))
		);
		// The users row and the licenses row are each baseline-aligned pairs of caption and value,
		// with a fixed 20-pixel gap between the two rows.
		statisticLayout.setVerticalGroup(
			statisticLayout.createParallelGroup(Alignment.LEADING).addGroup(statisticLayout.createSequentialGroup()
					.addGroup(statisticLayout.createParallelGroup(Alignment.TRAILING).addGroup(statisticLayout.createSequentialGroup()
							.addGroup(statisticLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelUsersLb).addComponent(labelUsers)).addGap(20, 20, 20))
							.addGroup(statisticLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelLicensesLb).addComponent(labelLicenses))).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		generalPanel.setBorder(BorderFactory.createTitledBorder("General Information"));

		labelHostnameLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.hostname"));

		labelPortLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.port"));

		labelVersionLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.version"));

		labelUptimeLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.uptime"));

		labelHalLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.hal"));

		labelPlatformLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.platform"));

		labelExtLogLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.extendedLog"));

		labelMachineLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.machine"));

		// Each of these value labels starts with a bundle text that setValues replaces with the
		// matching Status field once a status is available.
		labelHostname.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.hostname"));

		labelPort.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.port"));

		labelMachineType.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.machine"));

		labelExtendedLog.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog"));

		labelPlatform.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.platform"));

		labelHal.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.hal"));

		labelUptime.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.uptime"));

		labelVersion.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.version"));

		labelUsernameLB.setText(ApplicationResourcesBundle.getText("tab.dashboard.label.username"));

		labelUsername.setText(ApplicationResourcesBundle.getText("tab.dashboard.text.username"));

		GroupLayout generalPanelLayout = new GroupLayout(generalPanel);
		generalPanel.setLayout(generalPanelLayout);
		// Horizontally, the right-aligned captions form one column and the left-aligned values
		// another. The machine caption and value are laid out as a separate sequential row under
		// that two-column block.
		generalPanelLayout.setHorizontalGroup(
			generalPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(generalPanelLayout.createSequentialGroup().addContainerGap()
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(generalPanelLayout.createSequentialGroup()
							.addGroup(generalPanelLayout.createParallelGroup(Alignment.TRAILING).addComponent(labelUsernameLB).addComponent(labelPlatformLB).addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(generalPanelLayout.createSequentialGroup()
											.addGap(18, 18, 18).addComponent(labelHostnameLB)).addComponent(labelExtLogLB))
									.addComponent(labelHalLB).addComponent(labelUptimeLB).addComponent(labelVersionLB).addComponent(labelPortLB))
							.addPreferredGap(ComponentPlacement.UNRELATED).addGroup(generalPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(labelUsername).addComponent(labelPort).addComponent(labelVersion).addComponent(labelUptime).addComponent(labelHal).addComponent(labelPlatform).addComponent(labelHostname).addComponent(labelExtendedLog)))
							.addGroup(generalPanelLayout.createSequentialGroup().addComponent(labelMachineLB).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(labelMachineType)))
					.addContainerGap(484, Short.MAX_VALUE))
		);
		// Vertically, the rows run hostname, username, port, version, uptime, HAL, platform,
		// extended log, and then machine. The stretchable gap before the last row pushes the
		// machine row to the bottom when the panel is taller.
		generalPanelLayout.setVerticalGroup(
			generalPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(generalPanelLayout.createSequentialGroup().addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelHostname).addComponent(labelHostnameLB)).addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelUsernameLB).addComponent(labelUsername)).addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelPortLB).addComponent(labelPort)).addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelVersionLB).addComponent(labelVersion)).addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelUptimeLB).addComponent(labelUptime)).addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelHalLB).addComponent(labelHal)).addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelPlatformLB).addComponent(labelPlatform)).addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelExtLogLB).addComponent(labelExtendedLog)).addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(generalPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labelMachineLB).addComponent(labelMachineType)))
		);

		// These names are exposed through the accessibility API for these three value labels,
		// independent of the text they display.
		labelMachineType.getAccessibleContext().setAccessibleName("PhysicalLabel");
		labelExtendedLog.getAccessibleContext().setAccessibleName("ExtendedLog");
		labelPlatform.getAccessibleContext().setAccessibleName("PlatformLabel");

		administrationPanel.setBorder(BorderFactory.createTitledBorder("License Server Administration"));

		restartButton.setText(ApplicationResourcesBundle.getText("button.restart"));
		// The action runs from a MouseListener's mouseClicked, which fires only when press and
		// release land on the button, not when the button is activated through an ActionListener.
		restartButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				restartButtonMouseClicked(evt);
			}
		});

		shutdownButton.setText(ApplicationResourcesBundle.getText("button.shutdown"));
		shutdownButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				shutdownButtonMouseClicked(evt);
			}
		});

		GroupLayout administrationPanelLayout = new GroupLayout(administrationPanel);
		administrationPanel.setLayout(administrationPanelLayout);
		administrationPanelLayout.setHorizontalGroup(
			administrationPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(administrationPanelLayout.createSequentialGroup().addContainerGap()
					.addComponent(restartButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(shutdownButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		administrationPanelLayout.setVerticalGroup(
			administrationPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(administrationPanelLayout.createSequentialGroup()
					.addGroup(administrationPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(restartButton).addComponent(shutdownButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.dashboard.desc"));

		// The refresh button's listener calls a handler that checks isEnabled itself. Clicks
		// therefore do nothing while enableRefreshButton(false) is in effect.
		refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
				refreshButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				refreshButtonMouseClicked();
			}
		});

		// The root layout has three parts. A top row holds the description, followed by a
		// stretchable gap and the refresh button. A left column stacks the general, IP, statistics
		// and administration panels. The statistics tab pane fills the right side.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addContainerGap()
					.addGroup(layout.createParallelGroup(Alignment.TRAILING).addGroup(layout.createSequentialGroup()
							.addComponent(descriptionLabel).addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
							.addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(addrIPScrollPane, GroupLayout.DEFAULT_SIZE, 685, Short.MAX_VALUE).addComponent(generalPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(statistic, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(administrationPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(ComponentPlacement.RELATED).addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 848, Short.MAX_VALUE)))
					.addContainerGap())
		);
		// In the left column only the IP scroll pane may grow vertically, with a default height of
		// 304. The other three panels stay at their preferred heights, and the tab pane alongside
		// them stretches from a default of 644.
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap()
					.addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(refreshButton).addComponent(descriptionLabel))
					.addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addComponent(generalPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(addrIPScrollPane, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(statistic, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(administrationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(tabbedPaneStatistics, GroupLayout.DEFAULT_SIZE, 644, Short.MAX_VALUE)).addContainerGap())
		);
	}
	
	/**
	 * Event handler for Restart Button.
	 * @param evt MouseEvent
	 */
	private void restartButtonMouseClicked(java.awt.event.MouseEvent evt) {
		// The restart action passed to the dialog is an anonymous RestartServer whose
		// getConfirmationMessage returns null, while shutdown passes a plain ShutdownServer. What
		// the dialog shows comes from LicenseServerControl.
		LicenseServerControl.showConfirmationDialog(
			new RestartServer() {
				@Override
				public String getConfirmationMessage() {
					return null;
				}
			}
		);
	}
	
	/**
	 * Event handler for Shutdown Button.
	 * @param evt MouseEvent
	 */
	private void shutdownButtonMouseClicked(java.awt.event.MouseEvent evt) {
		LicenseServerControl.showConfirmationDialog(new ShutdownServer());
	}
	
	private void refreshButtonMouseClicked(){
		// This checks the enabled state so that a click only passes to the statistics pane while
		// the button is enabled.
		if (refreshButton.isEnabled()){
			tabbedPaneStatistics.refreshButtonClicked();
		}
	}
	
	static void enableRefreshButton(boolean enable){
		// Because this method and the field are static, code without a reference to the panel can
		// switch the refresh button on or off.
		refreshButton.setEnabled(enable);
	}
	
	/**
	 * Utility method to set the panels values.
	 * @param st Status
	 */
	private void setValues(Status st) {
		// Starts empty; the days, hours and minutes parts are appended in that order.
		String uptimeLabel = new String();
		
		// A null status leaves every label and the IP list unchanged.
		if(st == null) {
			return;
		}
		
		// uptime is in seconds, and leftover seconds are dropped. For example, 93784 gives minutes
		// = 1563 % 60 = 3, hours = 26 % 24 = 2 and days = 26 / 24 = 1.
		int minutes = (st.uptime / 60) % 60;
		int hours = (st.uptime / 3600) % 24;
		int days = (st.uptime / 3600) / 24;
		
		// Days and hours are omitted when they are zero, but minutes are always appended. An
		// uptime of 59 seconds therefore shows as 0 followed by the minutes suffix.
		if(days > 0){
			uptimeLabel += Integer.toString(days) + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.days");
		}
		if(hours > 0){
			uptimeLabel += Integer.toString(hours) + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.hours");
		}
		uptimeLabel += Integer.toString(minutes) + ApplicationResourcesBundle.getText("tab.dashboard.text.uptime.minutes");		

		labelHostname.setText(st.hostname);
		labelUptime.setText(uptimeLabel);
		labelPort.setText(st.port.toString());
		labelLicenses.setText(st.licenses.toString());
		labelUsers.setText(st.users.toString());
		// These two Boolean flags choose between the bundle's enabled and disabled texts; raw true
		// or false is never shown.
		labelHal.setText(st.isHalEnabled ?
                         ApplicationResourcesBundle.getText("tab.dashboard.text.hal.enabled") :
                         ApplicationResourcesBundle.getText("tab.dashboard.text.hal.disabled"));
		labelExtendedLog.setText(st.isExtLogEnabled ?
                                 ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog.enabled") :
                                 ApplicationResourcesBundle.getText("tab.dashboard.text.extendedLog.disabled"));
		labelMachineType.setText(st.machineType);
		labelPlatform.setText(st.platform);
		labelVersion.setText(st.version);
		labelUsername.setText(st.username);
		
		// Each call installs a new list model that reads st directly, which replaces the whole
		// list at once. Because the model keeps st, the list reflects that Status object's array
		// until the next call.
		listIP.setModel(new AbstractListModel() {
			@Override
			public int getSize() {
				int size = 0;
				// A null ipAddresses array is reported as size 0, so the list shows empty instead
				// of throwing.
				try {size = st.ipAddresses.length; } catch(NullPointerException e) {}
				return size;
			}
			
			@Override
			public Object getElementAt(int at) {
				// The three leading spaces indent each address inside the titled border; the index
				// comes from the list and stays below getSize.
				return "   " + st.ipAddresses[at];
			}
		});
	}
	
	/**
	 * Utility method to set the panels values.
	 */
	private void setServerState() {
		// Reads the monitor's current status afresh, so refresh's null check and this read are two
		// separate calls.
		setValues(ServerStateMonitor.getServerStatus());
	}
	
	/**
	 * A plain holder whose public fields are filled by other code and read only in setValues. The
	 * uptime field counts seconds, as the division by 60 and 3600 there shows.
	 */
	class Status {
		public String[] ipAddresses;
		public String hostname;
		public Integer port;
		public Integer uptime;
		public Boolean isHalEnabled;
		public Integer users;
		public Integer licenses;
		public String version;
		public String platform;
		public String machineType;
		public Boolean isExtLogEnabled;
		public String username;
	}
	
	// Variables declaration
	private JPanel administrationPanel;
	/**
	 * Shows the bundle's dashboard description text at the top left, across from the refresh
	 * button.
	 */
	private JLabel descriptionLabel;
	private JPanel generalPanel;
	/**
	 * Wraps listIP so that a long address list scrolls within its titled border.
	 */
	private JScrollPane addrIPScrollPane;
	private JLabel labelExtLogLB;
	private JLabel labelExtendedLog;
	private JLabel labelHal;
	private JLabel labelHalLB;
	private JLabel labelHostname;
	private JLabel labelHostnameLB;
	private JLabel labelLicenses;
	private JLabel labelLicensesLb;
	private JLabel labelMachineLB;
	private JLabel labelMachineType;
	private JLabel labelPlatform;
	private JLabel labelPlatformLB;
	private JLabel labelPort;
	private JLabel labelPortLB;
	private JLabel labelUptime;
	private JLabel labelUptimeLB;
	private JLabel labelUsername;
	private JLabel labelUsernameLB;
	private JLabel labelUsers;
	private JLabel labelUsersLb;
	private JLabel labelVersion;
	private JLabel labelVersionLB;
	/**
	 * Its model is replaced on every setValues call rather than edited in place.
	 */
	private JList listIP;
	private JButton restartButton;
	private JButton shutdownButton;
	private JPanel statistic;
	/**
	 * The statistics pane on the right; refresh, clean and refresh-button clicks are all passed on
	 * to it.
	 */
	private JTabbedPaneStatistics tabbedPaneStatistics;
	/**
	 * Static so that enableRefreshButton can reach it without an instance. It is assigned whenever
	 * a panel is constructed.
	 */
	private static JButton refreshButton;
	// End of variables declaration
}
