/*
 * Asks for a file that does not exist in a fresh temporary folder and expects null rather than an
 * exception.
 */
package com.nordara.utilities.file;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartFileManagerTest {

	@Test
	void missingFileGivesNoBuffer(@TempDir Path folder) {
		assertNull(SmartFileManager.readFileAsByteBuffer(folder.resolve("missing.mp4").toString()));
	}
}
