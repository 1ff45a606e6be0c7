package com.pelvavel;

import com.google.gson.Gson;

/**
 * Asks the server to remove a license file and, when it did, drops it from the table and offers a restart
 */
public class RemoveLicenseFileThread implements Runnable {

	private final JLicenseFilesTable table;
	private final String filename;

	public RemoveLicenseFileThread(JLicenseFilesTable table, String filename) {
		this.table = table;
		this.filename = filename;
	}

	@Override
	public void run() {
		Gson gson = new Gson();
		Boolean removed = gson.fromJson(HttpPage.get(LicserverClient.getCurrentServerAddress() + "?json=RemoveLicenseFile",
				"message=" + gson.toJson(filename)), Boolean.class);
		if (Boolean.TRUE.equals(removed)) {
			table.removeLicenseFileFromModel(filename);
			LicenseServerControl.showConfirmationDialog(new RestartServer());
		}
	}
}
