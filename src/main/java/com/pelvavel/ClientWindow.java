/*
 * Builds and shows the main frame around one LicserverClient panel, titled with the version, and
 * passes refresh requests on to that panel.
 */
package com.pelvavel;

import java.awt.Dimension;
import java.awt.Toolkit;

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
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// pack() sizes the frame to its content's preferred size. Capping each side at the screen
		// size keeps a large content panel from opening larger than the display.
		setSize(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height));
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
