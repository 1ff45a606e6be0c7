package com.pelvavel;

/**
 * Shuts the license server down
 */
public class ShutdownServer extends LicenseServerControl {

	public ShutdownServer() {
		super("ShutdownServer", "dialog.shutdown");
	}
}
