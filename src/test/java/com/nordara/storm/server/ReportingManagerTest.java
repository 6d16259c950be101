package com.nordara.storm.server;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.storm.Config;
import com.nordara.storm.ServerProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SMS error reports with the cloud test's ReportingSettings, their SMSEndpoint on a port where nothing listens. */
class ReportingManagerTest {

	@TempDir
	Path dir;

	@Test
	void aSendThatFailsIsNotThrownAtTheReporter() throws Exception {
		String preferences = new String(getClass().getResourceAsStream("/cloud/preferences.xml").readAllBytes(), StandardCharsets.UTF_8)
				.replace("$rtmpPort", "1935").replace("$wsPort", "8080").replaceAll("\\$\\w+Port", String.valueOf(ServerProcess.freePort()));
		Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("preferences.xml"), preferences);
		assertTrue(Config.readServerConfig(dir.toString()));
		ReportingManager.initialize();
		assertDoesNotThrow(() -> ReportingManager.reportMessage(Level.FATAL, "test"));
	}
}
