package com.pelvavel.components;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Pay per use databases (*.db) in a file chooser
 */
public class PayPerUseFileFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".db");
	}

	@Override
	public String getDescription() {
		return "Pay per use databases (*.db)";
	}
}
