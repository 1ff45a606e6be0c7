package com.pelvavel;

import javax.swing.JFrame;

/**
 * The client's main window
 */
public class ClientWindow extends JFrame {

	private final LicserverClient client;

	public ClientWindow() {
		super(ApplicationResourcesBundle.getText("client.title", StartClass.getVersion()));
		client = new LicserverClient();
		setContentPane(client);
		setIconImage(ImageLoader.load(getClass(), "xficon.png"));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public LicserverClient getClient() {
		return client;
	}

	public void refresh() {
		client.refresh();
	}
}
