/*
 * Stores a license string at a given path as UTF-8, replacing any existing file. The constructor
 * performs the write at once, so creating an instance is the whole operation.
 */
package com.nordara.storm.licensing;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseWriter {

	private Logger logger = LogManager.getLogger(LicenseWriter.class);

	/**
	 * The constructor
	 */
	public LicenseWriter(String licenseString, String path) {
		this.saveLicense(licenseString, path);
	}

	/**
	 * Saves the license
	 */
	public void saveLicense(String licenseString, String path) {

		Boolean isWriteComplete = false;
		FileOutputStream output = null;
		try {
			try {
				output = new FileOutputStream(path);
				output.write(licenseString.getBytes(StandardCharsets.UTF_8));
				output.close();

				isWriteComplete = true;
			} catch (IOException e) {
				// I/O failures are logged and not rethrown, so callers are never told that a write
				// failed.
				logger.error("Could not save the license file (maybe not permitted): " + e.getMessage());
			}
		} finally {
		}

		if (isWriteComplete)
			logger.info("License file has been successfully stored!");
	}
}
