package com.pelvavel;

import com.google.gson.Gson;

import java.util.Observable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Logs in to the current license server with its remote access password
 */
public class JLoginPane extends Observable {

	private static JLoginPane instance;

	/** The server this client is logged in to, null when none */
	private String loggedInServer;

	public static synchronized JLoginPane getInstance() {
		if (instance == null) {
			instance = new JLoginPane();
		}
		return instance;
	}

	public boolean isLogIn() {
		return LicserverClient.getCurrentServerAddress().equals(loggedInServer);
	}

	/**
	 * Asks for the password unless logged in already, then runs the action
	 * (which checks {@link #isLogIn()} itself)
	 */
	public void login(Runnable action) {
		if (!isLogIn()) {
			JPasswordField passwordField = new JPasswordField(20);
			JOptionPane pane = new JOptionPane(
					new Object[] { ApplicationResourcesBundle.getText("dialog.login.message"), passwordField },
					JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
				@Override
				public void selectInitialValue() {
					passwordField.requestFocusInWindow();
				}
			};
			JDialog dialog = pane.createDialog(ApplicationResourcesBundle.getText("dialog.login.title"));
			dialog.setVisible(true);
			dialog.dispose();
			if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
				String server = LicserverClient.getCurrentServerAddress();
				Gson gson = new Gson();
				Boolean result = gson.fromJson(HttpPage.get(server + "?json=Login",
						"message=" + gson.toJson(new String(passwordField.getPassword()))), Boolean.class);
				if (Boolean.TRUE.equals(result)) {
					loggedInServer = server;
					setChanged();
					notifyObservers();
				} else {
					JOptionPane.showMessageDialog(null, ApplicationResourcesBundle.getText("dialog.login.wrongPassword"),
							ApplicationResourcesBundle.getText("dialog.login.title"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		if (action != null) {
			action.run();
		}
	}
}
