package com.pelvavel;

import javax.swing.JOptionPane;

/**
 * An action on the license server that is confirmed, and logged in, before its request is sent
 */
public abstract class LicenseServerControl implements Runnable {

	private final String request;
	private final String textKey;

	protected LicenseServerControl(String request, String textKey) {
		this.request = request;
		this.textKey = textKey;
	}

	/** @return the message shown above the dialog's question, or null for the question alone */
	public String getConfirmationMessage() {
		return ApplicationResourcesBundle.getText(textKey + ".message");
	}

	public static void showConfirmationDialog(LicenseServerControl action) {
		String question = ApplicationResourcesBundle.getText(action.textKey + ".question");
		String message = action.getConfirmationMessage();
		if (JOptionPane.showConfirmDialog(null, message == null ? question : new Object[] { message, question },
				ApplicationResourcesBundle.getText(action.textKey + ".title"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			JLoginPane.getInstance().login(action);
		}
	}

	@Override
	public void run() {
		if (JLoginPane.getInstance().isLogIn()) {
			HttpPage.get(LicserverClient.getCurrentServerAddress() + "?json=" + request);
		}
	}
}
