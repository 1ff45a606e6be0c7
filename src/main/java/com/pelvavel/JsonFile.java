package com.pelvavel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A file sent by the license server
 */
public class JsonFile {

	private String filename;
	private String content;

	public String getContent() {
		return content;
	}

	/** Writes the content into a new temporary file */
	public File createTempFile() throws IOException {
		File file = File.createTempFile("licserver", new File(filename).getName());
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
