package com.pelvavel;

/**
 * Restarts the license server, so that its saved settings take effect
 */
public class RestartServer extends LicenseServerControl {

	public RestartServer() {
		super("RestartServer", "dialog.restart");
	}
}
