/*
 * Starts the server. main reads launch parameters into static fields, falls back to the jar's
 * folder for the config root and initializes logging. Then, only if the server config reads
 * successfully, it loads publish auth and initializes each manager in a fixed order ending with
 * the streaming server. Startup stops early with a console message when no config root can be
 * found.
 */
package com.nordara.storm;

import com.nordara.storm.controller.HLSController;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.logger.WALogger;
import com.nordara.storm.metric.MetricAnalyser;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.ReportingManager;
import com.nordara.storm.server.StormStreamingServer;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.utilities.ParameterParser;

import java.io.File;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {
	public final static String SERVER_VERSION = "2.0.1";
	public final static String SERVER_BRANCH = "Main";
	public final static int PLAYER_PROTOCOL_VERSION = 1;
	public final static Boolean START_LICENSING_MODULE = true;

	private static Date startDate;
	private static String configRootDIR;

	/**
	 * Filled from launch arguments; ports default to -1 and string values to "none" when the
	 * parameter is absent.
	 */
	public static String evSerialKey;
	public static int evWSPort;
	public static int evWSSSLPort;
	public static int evRTMPPort;
	public static int evRTMPSSLPort;
	public static String evServerDomain;
	public static String evCertificatePath;
	public static String evCertificatePassword;

	private static Logger logger;

	public static void main(String[] args) {
		startDate = new Date();
		// read values from launch parameters
		configRootDIR = ParameterParser.getParameterValue(args, "configRootDIR");
		evWSPort = ParameterParser.getParameterValue(args, "wsPort", -1);
		evWSSSLPort = ParameterParser.getParameterValue(args, "wsSSLPort", -1);
		evRTMPPort = ParameterParser.getParameterValue(args, "rtmpPort", -1);
		evRTMPSSLPort = ParameterParser.getParameterValue(args, "rtmpSSLPort", -1);
		evSerialKey = ParameterParser.getParameterValue(args, "serialKey", "none");
		evServerDomain = ParameterParser.getParameterValue(args, "serverDomain", "none");
		evCertificatePath = ParameterParser.getParameterValue(args, "certPath", "none");
		evCertificatePassword = ParameterParser.getParameterValue(args, "certPassword", "none");

		// if no config directory is set - set JAR location instead
		if (configRootDIR == null || configRootDIR.isEmpty()) {
			configRootDIR = getJarLocation();
			
			// Logging is not set up yet at this point, so the error goes to standard output.
			if(configRootDIR.isEmpty()) {
				System.out.println("Error - no 'configRootDIR' parameter was found / could not locate jar folder");
				return;
			}
		}

		// initialize logger
		WALogger.initialize(configRootDIR);

		// log errors that would be otherwise skipped.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error("Uncaught exception in thread {}.", t, e));

		// now intialize logger
		logger = LogManager.getLogger(Main.class);

		logger.info("StormStream Server :: Version: " + SERVER_VERSION + " | Branch: " + SERVER_BRANCH);
		logger.info("StormStream Server :: Player Protocol Version: " + PLAYER_PROTOCOL_VERSION);
		logger.info("StormStream Server :: Start date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDate));
		logger.info("StormStream Server :: Default folder: " + configRootDIR);

		// Only reports the native byte order; nothing below depends on this check.
		if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
			logger.info("StormStream Server :: System is big-endian");
		} else {
			logger.info("StormStream Server :: System is little-endian");
		}

		// A false result stops startup here. The result of readPublishConfig is not checked, so
		// startup continues even when the auth file fails to load.
		if (Config.readServerConfig(configRootDIR)) {
			AuthPublish.readPublishConfig(configRootDIR);

			ThreadPoolManager.initialize();

			ApplicationManager.initialize();
			
			FFMPEGManager.initialize();
			
			LicenseManager.initialize(configRootDIR);
			
			MetricAnalyser.initialize();

			ReportingManager.initialize();
			
			HLSController.initialize();

			StormStreamingServer.initialize();
		} else {
			logger.error("Failed to start server due to errors in config file");
		}

	}

	
	/**
	 * Resolves this class's code source URI to a path and returns its parent folder, e.g. a jar at
	 * /opt/storm/server.jar gives /opt/storm. Any exception yields an empty string, which main
	 * treats as fatal.
	 */
	public static String getJarLocation() {
		String directoryPath = "";
		
		try {
		  String path = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		  directoryPath = new File(path).getParentFile().getPath();
		} catch (Exception e) {
		}
		
		return directoryPath;
	}

	public static Date getStartDate() {
		return startDate;
	}

}
