/*
 * Lets a Swing file chooser list folders plus files ending in .log, in any letter case.
 */
package com.pelvavel.components;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Log files (*.log) in a file chooser
 */
public class LogFileFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		// Directories must pass so the user can browse into them; lowercasing lets "APP.LOG"
		// match.
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".log");
	}

	@Override
	public String getDescription() {
		return "Log files (*.log)";
	}
}
