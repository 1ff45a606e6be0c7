package com.pelvavel;

/**
 * A license file of the server: in its license folder, or named by LICENSE_FILE in its config file
 */
public class LicenseFile {

	public String filename;
	public Boolean action;
}
