package com.pelvavel;

public class StartClass {

	private static ClientWindow clientWindow;
	private final static String CLIENT_VERSION = ApplicationResourcesBundle.getVersion();

	public static void main(String[] args) {
		// Swing reads these properties when its first component is created, so they must be set
		// before ClientWindow is built.
		setupTextAA();
		clientWindow = new ClientWindow();
		clientWindow.getClient().tryToConnectToSelectedServer();
		refresh();
	}
	private static void setupTextAA() {		//enables text antialiasing
	
		System.setProperty("awt.useSystemAAFontSettings", "on");
		System.setProperty("swing.aatext", "true");
		
	}

	public static synchronized ClientWindow getClientWindow()	{
		return clientWindow;
	}

	public static synchronized LicserverClient getClient()	{
		// This is null until main has built the window, and callers such as setState check for
		// that.
		if(clientWindow == null)	{
			return null;
		}
		return clientWindow.getClient();
	}
	/**Checks whether client version matches the given version
	 */
	public synchronized static boolean versionCheck(String ver)	{ //returns true if versions match, false in opposite case
		 return CLIENT_VERSION.equals(ver);
	}
	
	/**
	 * refreshes the client window
	 */
	public synchronized static void refresh()	{
		clientWindow.refresh();
	}

	public static String getVersion() {
		return CLIENT_VERSION;
	}	

}
