/*
 * Runs Config.readServerConfig against a JUnit temp folder. On the first read the folder holds no
 * config, so Config writes preferences.xml from its static template, filled with the launch
 * parameters that launch() puts on Main's static fields. It then reads that file back, and the
 * tests query the result through Config's getters. keepTemplate and restoreTemplate save the
 * template field by reflection and put it back around each test, so a fill done by one test never
 * reaches the next. The last test rewrites the written file with single text edits and expects
 * each read to fail.
 */
package com.nordara.storm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.utilities.ParameterParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** preferences.xml: the default template, launch parameters in it, and the files Config refuses. */
class ConfigTest {

	/**
	 * A fresh folder per test, so each first readServerConfig finds no config folder and writes
	 * its own.
	 */
	@TempDir
	Path dir;

	private Field template;
	private Object unfilledTemplate;

	/** prepareDefaultConfig fills the static template in place: each test starts from it unfilled. */
	@BeforeEach
	void keepTemplate() throws Exception {
		template = Config.class.getDeclaredField("defaultConfig");
		template.setAccessible(true);
		// Read with null as the receiver, so defaultConfig is a static field; this saved object is
		// set back after every test.
		unfilledTemplate = template.get(null);
	}

	@AfterEach
	void restoreTemplate() throws Exception {
		template.set(null, unfilledTemplate);
	}

	/** Sets the launch parameters as Main does. */
	private static void launch(String... args) {
		// The -1 and "none" defaults are what Main gets when a key is absent; these fields are
		// static, so launch() with no arguments resets every one and a value from an earlier test
		// never leaks into the template.
		Main.evWSPort = ParameterParser.getParameterValue(args, "wsPort", -1);
		Main.evWSSSLPort = ParameterParser.getParameterValue(args, "wsSSLPort", -1);
		Main.evRTMPPort = ParameterParser.getParameterValue(args, "rtmpPort", -1);
		Main.evRTMPSSLPort = ParameterParser.getParameterValue(args, "rtmpSSLPort", -1);
		Main.evSerialKey = ParameterParser.getParameterValue(args, "serialKey", "none");
		Main.evServerDomain = ParameterParser.getParameterValue(args, "serverDomain", "none");
		Main.evCertificatePath = ParameterParser.getParameterValue(args, "certPath", "none");
		Main.evCertificatePassword = ParameterParser.getParameterValue(args, "certPassword", "none");
	}

	private static List<String> vhosts() {
		List<String> list = new ArrayList<>();
		for (VHostSettings vhost : Config.getVHostSettings()) {
			list.add(vhost.getHost() + ":" + vhost.getPort() + " " + vhost.getLabeledProtocols());
		}
		return list;
	}

	@Test
	void writesAndReadsDefaultTemplate() {
		launch();
		assertTrue(Config.readServerConfig(dir.toString()));
		assertEquals(List.of("127.0.0.1:1935 RTMP", "127.0.0.1:8080 WEBSOCKETS, HTTP"), vhosts());
		assertEquals("live", Config.getApplicationList().get(0).getName());
		assertEquals("developer", Config.getLicenseSettings().getLicenseKey());
		assertEquals("localhost", Config.getIdentitySettings().getDefaultDomain());
		assertEquals("2", Config.getParameterSettings().getParameter("loadProbeInterval"));
	}

	@Test
	void launchParametersFillTheTemplate() {
		// Only rtmpPort, wsPort and serverDomain are given; the two ports replace the vhost ports
		// of the default case while the host stays 127.0.0.1.
		launch("rtmpPort=19350", "wsPort=18080", "serverDomain=media.test");
		assertTrue(Config.readServerConfig(dir.toString()));
		assertEquals(List.of("127.0.0.1:19350 RTMP", "127.0.0.1:18080 WEBSOCKETS, HTTP"), vhosts());
		assertEquals("media.test", Config.getIdentitySettings().getDefaultDomain());
	}

	@Test
	void refusesWrongVersionDuplicatesAndReservedNames() throws Exception {
		launch();
		// A first read writes a valid preferences.xml; every bad file below is derived from that
		// text.
		assertTrue(Config.readServerConfig(dir.toString()));
		Path file = dir.resolve("config/preferences.xml");
		String good = Files.readString(file);
		// Takes the first <Application ...> element up to its closing tag; 14 is the length of
		// "</Application>", so the slice ends just after it.
		String app = good.substring(good.indexOf("<Application "), good.indexOf("</Application>") + 14);
		// Each pair is replaced in the good text: version 2.1 instead of 2.0, the 8080 vhost moved
		// onto port 1935 so two vhosts share it, a second copy of the application so two carry one
		// name, and the application renamed "Gateway" or "rest-api".
		String[][] edits = { { "<Config version=\"2.0\">", "<Config version=\"2.1\">" },
				{ "port=\"8080\"", "port=\"1935\"" }, { "</Applications>", app + "</Applications>" },
				{ "name=\"live\"", "name=\"Gateway\"" }, { "name=\"live\"", "name=\"rest-api\"" } };
		for (String[] edit : edits) {
			// Each edit starts again from the unchanged text, so every read sees a single change;
			// the edited value is the failure message, naming the case that read as valid.
			Files.writeString(file, good.replace(edit[0], edit[1]));
			assertFalse(Config.readServerConfig(dir.toString()), edit[1]);
		}
	}
}
