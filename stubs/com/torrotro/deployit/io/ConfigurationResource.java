// Stand-in for the host platform's configuration resource: a plain file on disk.
package com.torrotro.deployit.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConfigurationResource {
	private final File file;

	public ConfigurationResource(File file) {
		this.file = file;
	}

	public String getPath() {
		return file.getPath();
	}

	public String getUrl() {
		return file.toURI().toString();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
