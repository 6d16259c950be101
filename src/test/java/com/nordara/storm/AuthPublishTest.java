/*
 * readPublishConfig takes a base directory and reports success as a boolean. On an empty directory
 * it creates config/auth_publish.xml itself. The test then edits that file's version attribute in
 * place and reads again.
 */
package com.nordara.storm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** auth_publish.xml: the default file is written and read, with no account in it; a wrong version is refused. */
class AuthPublishTest {

	@TempDir
	Path dir;

	@Test
	void writesAndReadsDefaultThenRefusesWrongVersion() throws Exception {
		assertTrue(AuthPublish.readPublishConfig(dir.toString()));
		assertTrue(AuthPublish.getAuthUserItems().isEmpty());

		Path file = dir.resolve("config/auth_publish.xml");
		// Relies on the default file containing version="1.0" exactly; otherwise replace changes
		// nothing and the second read would succeed.
		Files.writeString(file, Files.readString(file).replace("version=\"1.0\"", "version=\"1.1\""));
		assertFalse(AuthPublish.readPublishConfig(dir.toString()));
	}
}
