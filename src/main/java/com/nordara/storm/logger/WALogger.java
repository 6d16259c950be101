/*
 * Sets up Log4j logging under a given base directory. initialize first has prepareConfig write a
 * default log4j2.xml into the directory's config folder, with a log folder beside it, unless that
 * file already exists. It then points Log4j at the file through system properties and only after
 * that obtains its logger. An existing file is never overwritten, so edits to it survive restarts
 * and the built-in template only reaches directories that lack one.
 */
package com.nordara.storm.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WALogger {

	/**
	 * Default Log4j 2 configuration. $configDirectory is plain text replaced by prepareConfig,
	 * while ${APP_LOG_ROOT} and ${LOG_PATTERN} are Log4j properties resolved when the file is
	 * loaded. Each of the trace, debug, info and error files accepts exactly one level, because
	 * its LevelRangeFilter has equal min and max. Files roll at 10MB, the trace file keeping one
	 * rolled file and the others 100. InMemoryAppenderHelper looks up the appender named
	 * InMemoryAppender. monitorInterval makes Log4j recheck the file for changes every 30 seconds.
	 */
	private static String defaultLog4j = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Configuration status=\"WARN\" monitorInterval=\"30\">\n"
			+ " \n"
			+ "    <!-- Logging Properties -->\n"
			+ "    <Properties>\n"
			+ "        <Property name=\"LOG_PATTERN\">%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1} - %m%n</Property>\n"
			+ "        <Property name=\"APP_LOG_ROOT\">$configDirectory/log</Property>\n"
			+ "    </Properties>\n" + "     \n" + "    <Appenders>\n" + "     \n"
			+ "        <!-- Console Appender -->\n"
			+ "        <Console name=\"Console\" target=\"SYSTEM_OUT\" follow=\"true\">\n"
			+ "             <PatternLayout disableAnsi=\"false\"  pattern=\"%highlight{%d{HH:mm:ss} %-5p %c{1} - %m%n}{FATAL=red blink, ERROR=red, WARN=yellow bold, INFO=white, DEBUG=bright_white bold, TRACE=blue}\"/>\n"
			+ "        </Console>\n" + "        \n"
			+ "        <RollingFile name=\"traceLog\" "
			+ "fileName=\"${APP_LOG_ROOT}/log-trace.log\" "
			+ "filePattern=\"${APP_LOG_ROOT}/log-trace-%d{yyyy-MM-dd}-%i.log\" >\n"
			+ "             <LevelRangeFilter minLevel=\"TRACE\" maxLevel=\"TRACE\" onMatch=\"ACCEPT\" onMismatch=\"DENY\"/>\n"
			+ "            <PatternLayout pattern=\"${LOG_PATTERN}\"/>\n"
			+ "            <Policies>\n"
			+ "                <SizeBasedTriggeringPolicy size=\"10MB\" />\n"
			+ "            </Policies>\n"
			+ "            <DefaultRolloverStrategy max=\"1\"/>\n"
			+ "        </RollingFile>\n"
			+ "\n"
			+ "        <RollingFile name=\"debugLog\" fileName=\"${APP_LOG_ROOT}/log-debug.log\" filePattern=\"${APP_LOG_ROOT}/log-debug-%d{yyyy-MM-dd}-%i.log\">\n"
			+ "            <LevelRangeFilter minLevel=\"DEBUG\" maxLevel=\"DEBUG\" onMatch=\"ACCEPT\" onMismatch=\"DENY\"/>\n"
			+ "            <PatternLayout pattern=\"${LOG_PATTERN}\"/>\n"
			+ "            <Policies>\n"
			+ "                <SizeBasedTriggeringPolicy size=\"10MB\" />\n"
			+ "            </Policies>\n"
			+ "            <DefaultRolloverStrategy max=\"100\"/>\n"
			+ "        </RollingFile>\n"
			+ "         \n"
			+ "        <RollingFile name=\"infoLog\" fileName=\"${APP_LOG_ROOT}/log-info.log\" filePattern=\"${APP_LOG_ROOT}/log-info-%d{yyyy-MM-dd}-%i.log\" >\n"
			+ "            <LevelRangeFilter minLevel=\"INFO\" maxLevel=\"INFO\" onMatch=\"ACCEPT\" onMismatch=\"DENY\"/>\n"
			+ "            <PatternLayout pattern=\"${LOG_PATTERN}\"/>\n"
			+ "            <Policies>\n"
			+ "                <SizeBasedTriggeringPolicy size=\"10MB\" />\n"
			+ "            </Policies>\n"
			+ "            <DefaultRolloverStrategy max=\"100\"/>\n"
			+ "        </RollingFile>\n"
			+ "\n"
			+ "         \n"
			+ "        <RollingFile name=\"errorLog\" fileName=\"${APP_LOG_ROOT}/log-error.log\" filePattern=\"${APP_LOG_ROOT}/log-error-%d{yyyy-MM-dd}-%i.log\" >\n"
			+ "            <LevelRangeFilter minLevel=\"ERROR\" maxLevel=\"ERROR\" onMatch=\"ACCEPT\" onMismatch=\"DENY\"/>\n"
			+ "            <PatternLayout pattern=\"${LOG_PATTERN}\"/>\n"
			+ "            <Policies>\n"
			+ "                <SizeBasedTriggeringPolicy size=\"10MB\" />\n"
			+ "            </Policies>\n"
			+ "            <DefaultRolloverStrategy max=\"100\"/>\n"
			+ "        </RollingFile>\n" + "         \n"
			+ "        <InMemoryAppender name=\"InMemoryAppender\"><PatternLayout pattern=\"${LOG_PATTERN}\"/></InMemoryAppender>\n"
			+ "        <RollingFile name=\"allLog\" fileName=\"${APP_LOG_ROOT}/app-perf.log\" filePattern=\"${APP_LOG_ROOT}/app-perf-%d{yyyy-MM-dd}-%i.log\" >\n"
			+ "            <PatternLayout pattern=\"${LOG_PATTERN}\"/>\n"
			+ "            <Policies>\n"
			+ "                <SizeBasedTriggeringPolicy size=\"10MB\" />\n"
			+ "            </Policies>\n"
			+ "            <DefaultRolloverStrategy max=\"100\"/>\n"
			+ "        </RollingFile>\n" + "         \n" + "    </Appenders>\n"
			+ " \n" + "    <Loggers>\n" + "     \n"
			+ "        <Root level=\"info\">\n"
			+ "            <AppenderRef ref=\"Console\"/>\n"
			+ "            <AppenderRef ref=\"traceLog\"/>\n"
			+ "            <AppenderRef ref=\"debugLog\"/>\n"
			+ "            <AppenderRef ref=\"infoLog\"/>\n"
			+ "            <AppenderRef ref=\"errorLog\"/>\n"
			+ "            <AppenderRef ref=\"InMemoryAppender\"/>\n"
			+ "        </Root>\n" + " \n" + "    </Loggers>\n" + " \n"
			+ "</Configuration>";

	/**
	 * Null until initialize runs.
	 */
	private static Logger logger = null;

	public static void initialize(String configDirectory) {

		// Runs first so the file exists before Log4j is pointed at it.
		prepareConfig(configDirectory);

		System.setProperty("storm.defaultDirectory", configDirectory
				+ File.separator);
		// Log4j reads this property when it initializes, so it must be set before the logger
		// lookup below; the path is the one prepareConfig writes.
		System.setProperty("log4j.configurationFile", configDirectory
				+ File.separator + "config" + File.separator + "log4j2.xml");
		logger = LogManager.getLogger(WALogger.class);
	}

	/**
	 * Both the existence check and the write target configDirectory/config/log4j2.xml, built in
	 * two ways that resolve to the same file.
	 */
	private static void prepareConfig(String configDirectory) {

		File log4jConfig = new File(configDirectory + File.separator + "config",
				"log4j2.xml");

		if (!log4jConfig.exists()) {

			// The result is stored back into the static template, so once replaced it keeps the
			// first directory passed.
			defaultLog4j = defaultLog4j.replace("$configDirectory",
					configDirectory);

			// Dir
			File configFolderDir = new File(configDirectory + File.separator
					+ "config");
			if (!configFolderDir.exists()) {
				configFolderDir.mkdirs();
			}

			// Creates the folder that APP_LOG_ROOT points to, configDirectory/log, before Log4j
			// opens files there.
			File logFolderDir = new File(configDirectory + File.separator
					+ "log");
			if (!logFolderDir.exists()) {
				logFolderDir.mkdirs();
			}
			// Write default log file.
			FileWriter writer;
			try {
				writer = new FileWriter(configDirectory + File.separator
						+ "config" + File.separator + "log4j2.xml");
				writer.write(defaultLog4j);
				writer.close();
			} catch (IOException e) {
				// Reported on standard output because Log4j is not configured yet at this point;
				// initialize carries on and still sets the properties.
				System.out
						.println("An error occurred while writing log4j2.xml file: "
								+ e.getMessage());
			}
		}
	}
}
