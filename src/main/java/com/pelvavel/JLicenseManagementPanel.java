/*
 * Places the activation key table, with a field for activating a new key, above the license files
 * table in a vertical split. Refresh updates both tables. As an observer it refreshes both on
 * scheduler ticks and only the files table on other notices. Activating a key makes its server
 * calls on a new thread, then adds the key to the table and, if activation succeeded, offers a
 * server restart.
 */
package com.pelvavel;

import java.awt.BorderLayout;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import com.pelvavel.LicenseManagementUtils.ActivationKey;

/**
 * License management: the activation keys with the activation of a new one, and the license files
 */
public class JLicenseManagementPanel extends JPanel implements LicserverGUITab {

	private final JLicenseManagementTable licenseManagementTable = new JLicenseManagementTable();
	private final JLicenseFilesTable licenseFilesTable = new JLicenseFilesTable();
	private final JTextField activationKeyField = new JTextField(30);

	public JLicenseManagementPanel() {
		// Notices from the key table arrive in update() and fall into its non-scheduler branch.
		licenseManagementTable.addObserver(this);
		JButton activateButton = new JButton(ApplicationResourcesBundle.getText("tab.licenseManagement.button.activate"));
		activateButton.addActionListener(evt -> activateNewKey());
		JPanel activationPanel = new JPanel();
		activationPanel.add(new JLabel(ApplicationResourcesBundle.getText("tab.licenseManagement.label.newKey")));
		activationPanel.add(activationKeyField);
		activationPanel.add(activateButton);

		JPanel keysPanel = new JPanel(new BorderLayout());
		keysPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.licenseManagement.keys")));
		keysPanel.add(activationPanel, BorderLayout.NORTH);
		keysPanel.add(new JScrollPane(licenseManagementTable), BorderLayout.CENTER);
		JScrollPane filesPane = new JScrollPane(licenseFilesTable);
		filesPane.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.licenseManagement.files")));

		setLayout(new BorderLayout());
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, keysPanel, filesPane);
		// Extra height is shared equally between the keys and the files.
		splitPane.setResizeWeight(0.5);
		add(splitPane, BorderLayout.CENTER);
	}

	@Override
	public void refresh() {
		licenseManagementTable.updateTable();
		licenseFilesTable.updateTable();
	}

	@Override
	public void update(Observable observable, Object arg) {
		// Scheduler ticks refresh everything. Any other notice, such as one from the key table,
		// reloads only the files.
		if (observable instanceof UpdateScheduler) {
			refresh();
		} else {
			// No activation key is left
			licenseFilesTable.updateTable();
		}
	}

	/** Stores the new key on the server unactivated, then activates it */
	private void activateNewKey() {
		// Trimming keeps surrounding spaces from reaching the server. A blank entry does nothing.
		String key = activationKeyField.getText().trim();
		if (key.isEmpty()) {
			return;
		}
		// Runs the server calls on a new thread, so the click returns at once.
		new Thread(() -> {
			LicenseManagementUtils.setActivationKey(key, "0");
			ActivationKey activationKey = new ActivationKey();
			activationKey.activationKey = key;
			activationKey.activationStatus = "";
			activationKey.action = true;
			// The boolean result alone decides whether a restart is offered.
			boolean activated = LicenseManagementUtils.activateKey(activationKey);
			// The key is added to the table whether or not activation succeeded, and the table
			// then reloads from the server.
			licenseManagementTable.addKey(activationKey);
			licenseManagementTable.updateTable();
			if (activated) {
				LicenseServerControl.showConfirmationDialog(new RestartServer());
			}
		}).start();
	}
}
