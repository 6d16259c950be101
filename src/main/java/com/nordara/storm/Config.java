/*
 * Loads the server's settings from preferences.xml under <configDirectory>/config and keeps each
 * parsed section in a static field that the getters expose. When the file is absent, it first
 * fills a built-in template from Main's ev* values and writes it there. readServerConfig drives
 * the work: it records the file's modification time and parses the XML with external entities and
 * DTD loading off. It then checks the root Config version and calls one private reader per section
 * in a fixed order; each reader finds its element under Config, logs what it found and builds a
 * settings object. The vhost and application readers throw on duplicate entries or reserved names,
 * and readServerConfig catches every failure, logs it and returns false.
 */
package com.nordara.storm;

import com.nordara.storm.configs.AdvanceSettings;
import com.nordara.storm.configs.CPanelSettings;
import com.nordara.storm.configs.IdentitySettings;
import com.nordara.storm.configs.LicenseSettings;
import com.nordara.storm.configs.ParameterSettings;
import com.nordara.storm.configs.ReportingSettings;
import com.nordara.storm.configs.ReportingUserItem;
import com.nordara.storm.configs.RestAuthItem;
import com.nordara.storm.configs.RestSettings;
import com.nordara.storm.configs.ThreadSettings;
import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.configs.TranscoderSettings;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.configs.excepction.NoVariableException;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.utilities.XMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All state is static, so one parsed configuration is shared by the whole process, and the getters
 * hand out the same objects to every caller.
 */
public class Config {

	/**
	 * Required value of the root Config element's version attribute; readServerConfig compares it
	 * as a number, so "2", "2.0" and "2.00" all match.
	 */
	static final double CONFIG_FILE_VERSION = 2.0;
	/**
	 * The path is built as <configDirectory>/config/preferences.xml, e.g.
	 * /opt/storm/config/preferences.xml for the directory /opt/storm with a Unix separator.
	 */
	public static final String CONFIG_FOLDER_NAME = "config";
	public static final String CONFIG_FILE_NAME = "preferences.xml";

	protected static final Logger log = LogManager.getLogger(Config.class);

	/**
	 * One field per section of the file; each is overwritten by its reader during readServerConfig
	 * and stays null until that reader has run at least once.
	 */
	private static IdentitySettings identitySettings;
	private static LicenseSettings licenseSettings;
	private static ArrayList<VHostSettings> vhostSettings;
	private static ThreadSettings threadSettings;
	private static RestSettings restSettings;
	private static AdvanceSettings advanceSettings;
	private static CPanelSettings cpanelSettings;
	private static ArrayList<ApplicationSettings> applications;
	private static ReportingSettings reportingSettings;
	private static TranscoderSettings transcoderSettings;
	private static ParameterSettings parameterSettings;

	/**
	 * Set at the start of readServerConfig, before prepareDefaultConfig runs, because that method
	 * builds the output path from this field.
	 */
	private static String configDirectory;
	/**
	 * Result of File.lastModified for preferences.xml, in milliseconds since the epoch; it is
	 * taken before parsing, so it is recorded even when the parse then fails.
	 */
	private static long configLastModifiedDate;

	/**
	 * Template for a new preferences.xml. Placeholders starting with $ ($serverDomain, $serialKey,
	 * $rtmpPort, $wsPort, $sslVHosts and, inside the SSL block, $rtmpSSLPort, $wsSSLPort,
	 * $certPath and $certPass) are replaced in this field by prepareDefaultConfig. The XML
	 * comments in it are notes for whoever edits the file, and the parser drops them because it
	 * ignores comments.
	 */
	private static String defaultConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
			+ "<Config version=\"2.0\">\n" + "\n" + "	<!--\n"
			+ "		Identification data for this server for clustering and management.\n" + "	-->\n" + "\n"
			+ "	<Identity>\n" + "		<ServerName>MyStromServer</ServerName>\n"
			+ "		<GroupName>DevGroup</GroupName>\n" + "		<DefaultDomain>$serverDomain</DefaultDomain>\n"
			+ "	</Identity>\n" + "\n" + "	<!-- \n"
			+ "		Add your license key here. You can obtain it on vendor.example. You can also use \"DEVELOPER\", \n"
			+ "		but in this mode, you'll be restricted to 5 simultaneous streams and five viewers total.\n"
			+ "	!-->\n" + "	<License key=\"$serialKey\" />\n" + "	<Settings>\n" + "		<!--\n"
			+ "			readerThreads - are responsibile for parsing incoming messages and are shared among all VHosts,\n"
			+ "			transportThreads - should be equal to the max number of simultaneous streams\n"
			+ "			workerThreads - should be equal to max number of viewers\n"
			+ "			senderThreads - threads responsible for sending packets to viewers\n" + "		!-->\n"
			+ "		<ThreadPools>\n" + "			<ReaderThreads>10</ReaderThreads>\n"
			+ "			<WorkerThreads>30</WorkerThreads>\n"
			+ "			<TransportThreads>10</TransportThreads>\n"
			+ "			<WriterThreads>50</WriterThreads>\n" + "		</ThreadPools>\n" + "	</Settings>\n"
			+ "	<!--\n"
			+ "		A virtual host represents a socket on a certain IP & port. You can have multiple sockets open\n"
			+ "		on different addresses/IPs with different protocols assigned to them.\n" + "\n"
			+ "		* For host value you can use either an IP or \"*\" sign (for localhost).\n"
			+ "		* If SSL is enabled you must provide a path to JKS file and its password.\n"
			+ "		* Available protocols: HTTP, WEBSOCKETS, RTMP (separated by a comma sign, upper-case/lower-case whatever...).\n"
			+ "\n" + "		Example: \n" + "\n" + "		<VHost host=\"127.0.0.1\" port=\"443\" isSSL=\"true\">\n"
			+ "			<Protocols>WEBSOCKETS, HTTP</Protocols>\n"
			+ "			<Certificate path=\"/etc/ssl/private/wildcard.acme.com.jks\" password=\"qwerty\" />\n"
			+ "		</VHost>\n" + "\n" + "	!-->\n" + "	\n" + "	<VHosts>\n"
			+ "		<VHost host=\"127.0.0.1\" port=\"$rtmpPort\" isSSL=\"false\">\n"
			+ "			<Protocols>RTMP</Protocols>\n" + "		</VHost>\n" + "\n"
			+ "		<VHost host=\"127.0.0.1\" port=\"$wsPort\" isSSL=\"false\">\n"
			+ "			<Protocols>WEBSOCKETS, HTTP</Protocols>\n" + "		</VHost>\n" + "\n" + "$sslVHosts" + "\n" + "	</VHosts>\n"
			+ "\n" + "	<!--\n"
			+ "		Applications are separate instances/groups of streams. You can have multiple applications with different settings and features.\n"
			+ "	-->\n" + "	<Applications>\n" + "\n"
			+ "		<Application name=\"live\" type=\"live\">\n" + "\n" + "			<!--\n"
			+ "				Settings for RTMP Controller:\n" + "\n"
			+ "				- AllowStreamPublish:\n"
			+ "					* true (publishing to this app is possible)\n"
			+ "					* false (publishing is not allowed)\n" + "\n"
			+ "				- AllowStreamOverwrite:\n"
			+ "					* true (a stream can be overwritten)\n" + "					* false (no, overwriting is not possible)\n"
			+ "					* sameIPOnly (only the same IP can overwrite a stream)\n" + "\n"
			+ "				- KeepClientStreamsAlive:\n"
			+ "					* true (keeps RTMP Client-based streams even if there are no viewers)\n"
			+ "					* false (if there are no viewers RTMP-based clent streams will be closed)\n" + "\n"
			+ "				- AllowClientPlayback:\n"
			+ "					* true (RTMP Clients can connect to this app to play a stream)\n"
			+ "					* false (RTMP Clients are not allowed to connect to play a stream)\n" + "\n"
			+ "				- Authentication\n" + "					-> enabled (whenever authentication is enabled, if not, anyone can publish a stream)\n"
			+ "					-> method:\n" + "						* token (with items in the list below e.g. <auth token=\"12345678\" />)\n"
			+ "						* adobe (with items in the list below e.g. <auth username=\"test\" password=\"qwerty\" />)\n" + "\n"
			+ "					-> sourceType:\n"
			+ "						* global (request to a local server xml file, check auth_publish.xml for reference)\n"
			+ "						* local (local element e.g. <auth username=\"admin1\" password=\"admin2\" />)\n" + "\n"
			+ "					-> sourceTarget (it's either a link to a local file or http request)\n" + "\n"
			+ "\t\t\t\t\t\t\t\t\t\t<RequestURL>https://blablaba.com</RequestURL>\n"
			+ "				\t<Secret>abcddefgsfsdf1</Secret>\n" + "\n" +

			"\n" + "			-->\n" + "			<RTMPController>\n"
			+ "				<AllowStreamPublish>true</AllowStreamPublish>\n"
			+ "				<AllowStreamOverwrite>true</AllowStreamOverwrite>\n"
			+ "				<AllowClientPlayback>true</AllowClientPlayback>\n"
			+ "				<KeepClientStreamsAlive>true</KeepClientStreamsAlive>\n"
			+ "				<PlaybackAuthRequired>false</PlaybackAuthRequired>\n"
			+ "				<Authorization enabled=\"false\" type=\"managed\">\n"
			+ "					<auth username=\"publisher\" password=\"enter1\" />\n"
			+ "				</Authorization>\n" + "			</RTMPController>\n" + "\n"
			+ "			<SecureStream enabled=\"false\">\n"
			+ "				<Password>qwerty</Password>\n"
			+ "				<CheckViewerIP>true</CheckViewerIP>\n"
			+ "				<TokenLifespan>10</TokenLifespan>\n"
			+ "			</SecureStream>\n" + "\n"
			+ "			<LiveTranscoding enabled=\"true\">\n"
			+ "				<Preset name=\"360p\" />\n"
			+ "			</LiveTranscoding>\n" + "\n" + "			<!--\n"
			+ "				Settings for MP4 Muxer:\n" + "\n"
			+ "				- VariableFPS: \n"
			+ "					* false (FPS should be static, no compensation)\n"
			+ "					* true (FPS might be variable, e.g. from WebRTC source)\n"
			+ "					* auto (server will try to figure it out on its own)\n" + "\n"
			+ "				- KeyFrameCompensation: \n"
			+ "					* false (no compenstation for h.264)\n"
			+ "					* true (compenstation for missing h.264 frames)\n" + "			-->\n"
			+ "			<MP4MuxerSettings>\n"
			+ "				<VariableFPS>true</VariableFPS>\n"
			+ "				<KeyFrameCompensation>false</KeyFrameCompensation>\n"
			+ "			</MP4MuxerSettings>\n" + "\n" + "			<!--\n"
			+ "				Settings for caching stream (seeking)\n" + "				cacheSize\n"
			+ "			-->\n" + "			<DVRSettings enabled=\"false\">\n"
			+ "				<CacheSize>100</CacheSize>\n" + "			</DVRSettings>\n" + "\t\t\t\n" + "			<!--\n"
			+ "				Settings for saving streams to a file\n"
			+ "				- SavePath: path to a directory\n" + "				- CacheSize: cache size in MB\n"
			+ "			-->\n" + "			<RecordingSettings enabled=\"false\">\n"
			+ "				<SavePath>/Users/jdoe/Desktop</SavePath>\n"
			+ "				<CacheSize>1</CacheSize>\n"
			+ "				<MaxStorageSize>1500</MaxStorageSize>\n"
			+ "				<RemoveOldFiles>true</RemoveOldFiles>\n" + "			</RecordingSettings>\n"
			+ "\n" + " 		</Application>\n" + "\n" + "	</Applications>\n" + "	<!--\n"
			+ "		If you wish to use REST API, you must authorize your requests.\n"
			+ "		You can do this using both IP Whitelist and username/password\n"
			+ "		approach. If IPWhiteList is empty, an IP won't be checked.\n" + "	-->\n" + "	<REST>\n"
			+ "		<IPWhiteList>127.0.0.1</IPWhiteList>\n" + "		<Authorization>\n"
			+ "			<auth username=\"admin\" password=\"admin\" />\n" + "		</Authorization>\n"
			+ "	</REST>\n" + "	<!-- \n"
			+ "		In a similar fashion to REST API, you must authenticate your\n"
			+ "		requests to the Control Panel. If IPWhiteListIP is left\n" + "		blank, IPs simply won't be checked.\n"
			+ "	-->\n" + "	<ControlPanel>\n" + "		<IPWhiteList></IPWhiteList>\n"
			+ "		<Authorization>\n" + "			<auth username=\"admin\" password=\"admin\" />\n"
			+ "		</Authorization>\n" + "	</ControlPanel>\n" + "\n" + "	<!-- Advanced settings -->\n"
			+ "	<AdvancedSettings>\n" + "		<NaglesAlgorithm>true</NaglesAlgorithm>\n"
			+ "		<ReuseAddresses>true</ReuseAddresses>\n" + "	</AdvancedSettings>\n" + "\n" + "	<!-- Transcoder settings\n" + "\n"
			+ "		-re -nostdin -i ${SOURCE_INPUT} -vcodec libx264 -preset:v ${CPU_USAGE_PRESET} -vf scale=${OUTPUT_WIDTH}:${OUTPUT_HEIGHT} -tune ${TUNE} -fflags nobuffer -acodec aac -f flv ${STREAM_OUTPUT}\n" + "\n"
			+ "		Parameters:\n" + "			${SOURCE_INPUT} - path to the stream within the server\n"
			+ "			${STREAM_OUTPUT} - output path \n" + "			${CPU_USAGE_PRESET} - CPU Usage Preset (CPUUsagePreset)\n"
			+ "			${OUTPUT_WIDTH} - transcoded stream video width (Resolution->width)\n"
			+ "			${OUTPUT_HEIGHT} - transcoded stream video height (Resolution->height)\n"
			+ "			${TUNE} - ffmpeg tune (Tune)\n" + "\n" + "	-->\n" + "	<Transcoder>\n"
			+ "		<FFMPEG>\n" + "			<Path>/usr/bin/ffmpeg</Path>\n" + "			<Command>-re -nostdin -i ${SOURCE_INPUT} -vcodec libx264 -preset:v ${CPU_USAGE_PRESET} -vf scale=${OUTPUT_WIDTH}:${OUTPUT_HEIGHT} -tune ${TUNE} -fflags nobuffer -acodec aac -f flv ${STREAM_OUTPUT}</Command>\n" + "		</FFMPEG>\n"
			+ "		<PresetList>\n" + "			<Preset name=\"360p\" suffix=\"_360p\">\n"
			+ "				<Resolution width=\"800\" height=\"360\" />\n"
			+ "				<Bitrate video=\"1500\" audio=\"50\" />\n"
			+ "				<KeyFrameInterval>1</KeyFrameInterval>\n"
			+ "				<CPUUsagePreset>ultrafast</CPUUsagePreset>\n"
			+ "				<Profile>main</Profile>\n"
			+ "				<Tune>zerolatency</Tune>\n" + "			</Preset>\n" + "		</PresetList>\n" + "	</Transcoder>\n" + "\n"
			+ "	<!--\n" + "		Additional settings\n" + "\n" + "		Sample:\n" + "\n"
			+ "		<Parameter name=\"foo\" value=\"fighters\" />\n" + "\n" + "	-->\n" + "	<AdditionalParameters>\n"
			+ "		<Parameter name=\"loadAnalyseInterval\" value=\"5\" />\n"
			+ "		<Parameter name=\"loadProbeInterval\" value=\"2\" />\n"
			+ "	</AdditionalParameters>\n" + "</Config>";

	// Functions
	public static Boolean readServerConfig(String configDirectory) {
		// Becomes true only after every section reader has finished; any exception ends the run
		// early and leaves it false. The readers assign the static fields one at a time, so a
		// failure part-way keeps the sections already read from this file and the older values of
		// the rest.
		Boolean isSuccessful = false;
		Config.configDirectory = configDirectory;
		try {
			// A missing file is replaced by the filled template before the read below, so a first
			// start parses the file it has just written.
			if (!new File(configDirectory + File.separator + CONFIG_FOLDER_NAME + File.separator + CONFIG_FILE_NAME)
					.exists()) {
				prepareDefaultConfig();
			}
			File xmlFile = new File(configDirectory + File.separator + CONFIG_FOLDER_NAME + File.separator + CONFIG_FILE_NAME);
			log.info("Reading config: " + configDirectory + File.separator + CONFIG_FOLDER_NAME + File.separator
					+ CONFIG_FILE_NAME);
			configLastModifiedDate = xmlFile.lastModified();

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Comment nodes never appear among children, so the readers that walk child lists only
			// meet elements and text nodes.
			dbFactory.setIgnoringComments(true);
			// Without a DTD the parser cannot tell that indentation is ignorable, so whitespace
			// text nodes remain; the readers therefore filter child lists by node name.
			dbFactory.setIgnoringElementContentWhitespace(true);
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			// Merges adjacent text nodes, so the REST and control panel readers can take the whole
			// whitelist from the first child of IPWhiteList.
			doc.getDocumentElement().normalize();

			NodeList root = doc.getChildNodes();

			// The document's children are searched for the Config root; every reader below
			// receives this node and looks up its own section among its children.
			Node config = XMLParser.getNode("Config", root);

			// Check whether the config version is correct
			Double configVersion = Double.valueOf(XMLParser.getNodeAttr("version", config));
			// Double.equals compares the parsed values, so "2.00" passes and "2.1" fails. The
			// thrown Exception lands in the last catch, and the method returns false before any
			// section is read.
			if (!configVersion.equals(CONFIG_FILE_VERSION)) {
				throw new Exception(
						"Incorrect preferences.xml file version. Expected: " + CONFIG_FILE_VERSION + " got: " + configVersion);
			}

			// Each reader's result is stored before the next one starts, and the first reader that
			// throws stops the sequence.
			identitySettings = readIdentitySettings(config);
			licenseSettings = readLicenseSettings(config);
			vhostSettings = readVHostSettings(config);
			threadSettings = readThreadSettings(config);
			applications = readApplications(config);
			transcoderSettings = readTranscoderSettings(config);
			restSettings = readRestSettings(config);
			advanceSettings = readAdvancedSettings(config);
			cpanelSettings = readCPanelSettings(config);
			reportingSettings = readReportingSettings(config);
			parameterSettings = readParaSettings(config);
			isSuccessful = true;
		} catch (NoVariableException e) {
			// Missing input
			log.error("Missing parameter: " + e.getMessage());
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it must be caught first. FileWriter
			// also reports a path it cannot open this way, so this message appears as well when
			// the default file could not be created.
			log.error("Preferences.xml file not found. Trying to create new config file!");
		} catch (IOException e) {
			// Other I/O failures, from writing the default file or from reading it during the
			// parse.
			log.error("Preferences.xml could not be saved:" + e.getMessage());
		} catch (Exception e) {
			// Catches everything else, such as the version mismatch, the duplicate and
			// reserved-name checks and NumberFormatException from the thread counts; the stack
			// trace is logged with the message.
			log.error("Error parsing preferences.xml :: " + e.getMessage(), e);
		}
		return isSuccessful;
	}

	/**
	 * Collects the name and value attributes of every Parameter child into a ParameterSettings and
	 * skips other children, such as whitespace text. String.valueOf turns a null result into the
	 * text "null".
	 */
	private static ParameterSettings readParaSettings(Node root) {
		Node para = XMLParser.getNode("AdditionalParameters", root.getChildNodes());
		ParameterSettings parameterSettings = new ParameterSettings();
		// Whitespace between tags counts as a child, so the else branch runs only for an element
		// with no content at all, such as <AdditionalParameters/>. A whitespace-only element
		// returns an empty ParameterSettings without the message.
		if (para.getChildNodes().getLength() > 0) {
			for (int i = 0; i < para.getChildNodes().getLength(); i++) {
				if (para.getChildNodes().item(i).getNodeName().equals("Parameter")) {
					String key = String.valueOf(XMLParser.getNodeAttr("name", para.getChildNodes().item(i)));
					String value = String.valueOf(XMLParser.getNodeAttr("value", para.getChildNodes().item(i)));
					log.info("Additional para:: Key: " + key + " | Value: " + value);
					// Repeated names are passed on as given; how a repeat is treated is decided
					// inside ParameterSettings.
					parameterSettings.addParameter(key, value);
				}
			}
		} else {
			log.info("No additional parameters were specified!");
		}
		return parameterSettings;
	}

	/**
	 * Reads the three text values under Identity; in a generated file DefaultDomain holds
	 * Main.evServerDomain or "localhost".
	 */
	private static IdentitySettings readIdentitySettings(Node root) throws Exception {
		Node identity = XMLParser.getNode("Identity", root.getChildNodes());
		String serverName = XMLParser.getNodeValue("ServerName", identity.getChildNodes());
		String serverGroup = XMLParser.getNodeValue("GroupName", identity.getChildNodes());
		String defaultDomain = XMLParser.getNodeValue("DefaultDomain", identity.getChildNodes());
		log.info("Identity :: Server Name: \"" + serverName + "\" | Server Group: \"" + serverGroup
				+ "\" Default Domain: \"" + defaultDomain + "\"");
		return new IdentitySettings(serverName, serverGroup, defaultDomain);
	}

	private static LicenseSettings readLicenseSettings(Node root) throws Exception {
		Node license = XMLParser.getNode("License", root.getChildNodes());
		String licenseKey = String.valueOf(XMLParser.getNodeAttr("key", license));
		// Only the first and last characters are kept for the log, e.g. "ABCDEF" is logged as
		// "A*****F"; the full key still goes into LicenseSettings.
		String maskedLicenseKey = licenseKey.substring(0, 1) + "*****" + licenseKey.substring(licenseKey.length() - 1);
		log.info("License :: Key: " + maskedLicenseKey);
		return new LicenseSettings(licenseKey);
	}

	/**
	 * Builds one VHostSettings per VHost child, with each constructor parsing its own element,
	 * then rejects the whole list if two entries share a host and port.
	 */
	private static ArrayList<VHostSettings> readVHostSettings(Node root) throws Exception {
		Node vHosts = XMLParser.getNode("VHosts", root.getChildNodes());
		ArrayList<VHostSettings> vhostList = new ArrayList<>();
		for (int i = 0; i < vHosts.getChildNodes().getLength(); i++) {
			if (vHosts.getChildNodes().item(i).getNodeName().equals("VHost")) {
				VHostSettings vhost = new VHostSettings(vHosts.getChildNodes().item(i));
				log.info("vHost :: " + vhost.getHost() + ":" + vhost.getPort() + " | SSL: " + vhost.isSSL() + " | "
						+ vhost.getLabeledProtocols());
				vhostList.add(vhost);
			}
		}

		for (int j = 0; j < vhostList.size(); j++) {
			VHostSettings vhost = vhostList.get(j);
			int hostCount = 0;
			for (int k = 0; k < vhostList.size(); k++) {
				if (vhost.getHost().equals(vhostList.get(k).getHost()) && vhost.getPort() == vhostList.get(k).getPort()) {
					hostCount++;
				}
			}
			if (hostCount > 1) {
				throw new Exception("Duplicated vHost configuration in the config file!");
			}
		}
		return vhostList;
	}

	/**
	 * Finds Settings/ThreadPools and reads the four counts by element name, so their order in the
	 * XML does not matter. A non-numeric value makes Integer.parseInt throw NumberFormatException,
	 * which fails the whole read.
	 */
	private static ThreadSettings readThreadSettings(Node root) {
		Node settings = XMLParser.getNode("Settings", root.getChildNodes());

		NodeList nodes = settings.getChildNodes();
		Node threadPools = XMLParser.getNode("ThreadPools", nodes);
		NodeList subNodes = threadPools.getChildNodes();

		int readerThreads = Integer.parseInt(XMLParser.getNodeValue("ReaderThreads", subNodes));
		log.info("ThreadPool :: ReaderThreads Count: " + readerThreads);

		int transportThreads = Integer.parseInt(XMLParser.getNodeValue("TransportThreads", subNodes));
		log.info("ThreadPool :: TransportThreads Count: " + transportThreads);

		int workerThreads = Integer.parseInt(XMLParser.getNodeValue("WorkerThreads", subNodes));
		log.info("ThreadPool :: WorkerThreads Count: " + workerThreads);

		int writerThreads = Integer.parseInt(XMLParser.getNodeValue("WriterThreads", subNodes));
		log.info("ThreadPool :: WriterThreads Count: " + writerThreads);

		// The constructor takes the counts in the order reader, transport, worker, writer, which
		// differs from the order of the elements in the template.
		return new ThreadSettings(readerThreads, transportThreads, workerThreads, writerThreads);
	}

	/**
	 * Creates one ApplicationSettings per Application child and logs its sub-settings, adding
	 * details only for enabled features. After all children are parsed, it checks the names across
	 * the whole list.
	 */
	private static ArrayList<ApplicationSettings> readApplications(Node root) throws Exception {
		Node settings = XMLParser.getNode("Applications", root.getChildNodes());
		ArrayList<ApplicationSettings> applicationList = new ArrayList<>();
		for (int i = 0; i < settings.getChildNodes().getLength(); i++) {
			if (settings.getChildNodes().item(i).getNodeName().equals("Application")) {
				ApplicationSettings application = new ApplicationSettings(settings.getChildNodes().item(i));
				log.info("Applications :: " + application.getName() + " :: Application type: " + application.getType());
				log.info("Applications :: " + application.getName() + " :: SecureStream (enabled): "
						+ application.getSecureStreamSettings().isEnabled());
				// SecureStream details are logged only when it is enabled, and the password is
				// always shown as a fixed mask.
				if (application.getSecureStreamSettings().isEnabled()) {
					log.info("Applications :: " + application.getName() + " :: SecureStream :: Password: *****");
					log.info("Applications :: " + application.getName() + " :: SecureStream :: CheckViewerIP: "
							+ application.getSecureStreamSettings().isCheckViewerIP());
					log.info("Applications :: " + application.getName() + " :: SecureStream :: TokenLifespan: "
							+ application.getSecureStreamSettings().getTokenLifespan());
				}

				log.info("Applications :: " + application.getName() + " :: RTMPController :: allowStreamPublish: "
						+ application.getRTMPControllerSettings().getIfAllowStreamPublish());
				if (application.getRTMPControllerSettings().getIfAllowStreamPublish()) {
					log.info("Applications :: " + application.getName() + " :: RTMPController :: allowStreamOverwrite: "
							+ application.getRTMPControllerSettings().getIfAllowStreamOverwrite());
				}
				log.info("Applications :: " + application.getName() + " :: RTMPController :: allowClientPlay: "
						+ application.getRTMPControllerSettings().getIfAllowClientPlayback());
				log.info("Applications :: " + application.getName() + " :: RTMPController :: keepClientStreamsAlive: "
						+ application.getRTMPControllerSettings().getIfKeepClientStreamsAlive());
				log.info("Applications :: " + application.getName() + " :: RTMPController :: playbackAuthRequired: "
						+ application.getRTMPControllerSettings().getIfPlaybackAuthRequired());
				log.info("Applications :: " + application.getName() + " :: RTMPController :: Authorization (enabled): "
						+ application.getRTMPControllerSettings().getAuthSettings().getIfEnabled());
				if (application.getRTMPControllerSettings().getAuthSettings().getIfEnabled()) {
					log.info("Applications :: " + application.getName()
							+ " :: RTMPController :: Authorization :: sourceType: "
							+ application.getRTMPControllerSettings().getAuthSettings().getType());
					log.info("Applications :: " + application.getName()
							+ " :: RTMPController :: Authorization :: sourceTarget: "
							+ application.getRTMPControllerSettings().getAuthSettings().getSourceTarget());
				}

				log.info("Applications :: " + application.getName() + " :: MP4Muxer :: VariableFPS: "
						+ application.getMP4MuxerSettings().getIfVariableFPS());
				log.info("Applications :: " + application.getName() + " :: MP4Muxer :: KeyFrameCompensation: "
						+ application.getMP4MuxerSettings().getIfKeyFrameCompensation());
				log.info("Applications :: " + application.getName() + " :: DVRSettings (enabled): "
						+ application.getDvrSettings().isEnabled());
				if (application.getDvrSettings().isEnabled()) {
					log.info("Applications :: " + application.getName() + " :: DVRSettings :: CacheSize: "
							+ application.getDvrSettings().getCacheSize());
				}
				log.info("Applications :: " + application.getName() + " :: RecordingSettings (enabled): "
						+ application.getRecordingSettings().isEnabled());
				if (application.getRecordingSettings().isEnabled()) {
					log.info("Applications :: " + application.getName() + " :: RecordingSettings :: RecordPath: "
							+ application.getRecordingSettings().getRecordPath());
					log.info("Applications :: " + application.getName() + " :: RecordingSettings :: CacheSize: "
							+ application.getRecordingSettings().getCacheSize());
					if (application.getRecordingSettings().getIfMaxStorageSize()) {
						log.info("Applications :: " + application.getName() + " :: RecordingSettings :: MaxStorageSize: "
								+ application.getRecordingSettings().getMaxStorageSize());
						log.info("Applications :: " + application.getName() + " :: RecordingSettings :: RemoveOldFiles: "
								+ application.getRecordingSettings().getIfRemoveOldFiles());
					}
				}

				// Only CLOUD_ORIGIN applications have their cloud API and MQTT settings logged.
				// The token and the MQTT password are reduced to their first and last characters,
				// as the license key is, e.g. "secret" becomes "s*****t".
				if (application.getType().equals(ApplicationType.CLOUD_ORIGIN)) {

					String accessKey = application.getCloudAPISettings().getToken();
					String maskedKey = accessKey.substring(0, 1) + "*****"
							+ accessKey.substring(accessKey.length() - 1);

					log.info("Applications :: " + application.getName() + " :: CloudAPI  :: Host: "
							+ application.getCloudAPISettings().getHostname() + " | Port: "
							+ application.getCloudAPISettings().getPort() + " | SSL:"
							+ application.getCloudAPISettings().isSSL());
					log.info("Applications :: " + application.getName() + " :: CloudAPI  :: AccessToken: " + maskedKey);

					String password = application.getCloudMQTTSettings().getPassword();
					String maskedPassword = password.substring(0, 1) + "*****"
							+ password.substring(password.length() - 1);

					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: Host: "
							+ application.getCloudMQTTSettings().getHostname() + " | Port: "
							+ application.getCloudMQTTSettings().getPort() + " | SSL:"
							+ application.getCloudMQTTSettings().isSSL());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: Username: "
							+ application.getCloudMQTTSettings().getUsername() + " | Password: " + maskedPassword);
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: ChannelPoolSize: "
							+ application.getCloudMQTTSettings().getChannelPoolSize());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: ExchangeName: "
							+ application.getCloudMQTTSettings().getExchangeName());
					log.info("Applications :: " + application.getName() + " :: CloudMQTT  :: VHost: "
							+ application.getCloudMQTTSettings().getVhost());
					log.info("Applications :: " + application.getName()
							+ " :: CloudMQTT  :: Statistics :: StreamStatFrequency: "
							+ application.getCloudMQTTSettings().getStreamStatsFrequency());
					log.info("Applications :: " + application.getName()
							+ " :: CloudMQTT  :: Statistics :: UsageStatFrequency: "
							+ application.getCloudMQTTSettings().getUsageStatsFrequency());
					log.info("Applications :: " + application.getName()
							+ " :: CloudMQTT  :: Statistics :: ReportingFrequency: "
							+ application.getCloudMQTTSettings().getReportFrequency());
				}

				applicationList.add(application);
			}
		}

		// Names are counted against the whole list, itself included, using case-sensitive equals:
		// two "live" apps throw, while "live" and "Live" pass. The reserved names are checked
		// ignoring case, so "Gateway" and "REST-API" are rejected as well.
		for (int j = 0; j < applicationList.size(); j++) {
			ApplicationSettings applicationSettings = applicationList.get(j);
			String appName = applicationSettings.getName();
			int instanceCount = 0;
			for (int k = 0; k < applicationList.size(); k++) {
				if (appName.equals(applicationList.get(k).getName())) {
					instanceCount++;
				}
			}
			if (instanceCount > 1) {
				throw new Exception("Duplicated Application name in the config file!");
			}
			if (appName.equalsIgnoreCase("rest-api") || appName.equalsIgnoreCase("gateway")) {
				throw new Exception("Application is using a forbidden name!");
			}
		}
		return applicationList;
	}

	/**
	 * Reads the REST API access rules: an IP whitelist and a list of username and password pairs,
	 * with each pair also stored as a Base64 string.
	 */
	private static RestSettings readRestSettings(Node root) {

		Node rest = XMLParser.getNode("REST", root.getChildNodes());

		NodeList nodes = rest.getChildNodes();
		Node ipWhiteListNode = XMLParser.getNode("IPWhiteList", nodes);
		NodeList ipNodes = ipWhiteListNode.getChildNodes();
		// Stays an empty array when IPWhiteList has no children, as with
		// <IPWhiteList></IPWhiteList>.
		String[] ipList = {};

		Vector<RestAuthItem> authItems = new Vector<>();

		if (ipWhiteListNode.getChildNodes().getLength() > 0) {
			String ipWhiteList = ipNodes.item(0).getNodeValue().replaceAll("\\s+", "");
			ipList = ipWhiteList.split(",");
			for (int j = 0; j < ipList.length; j++) {
				log.info("REST API:: registered IP: " + ipList[j]);
			}

		} else {
			log.info("REST API:: no IPs on the list, all IP are allowed then!");
		}

		Node authNode = XMLParser.getNode("Authorization", nodes);
		NodeList authNodes = authNode.getChildNodes();
		for (int i = 0; i < authNodes.getLength(); i++) {

			if (authNodes.item(i).getNodeName().equals("auth")) {
				String username = String.valueOf(XMLParser.getNodeAttr("username", authNodes.item(i)));
				String password = String.valueOf(XMLParser.getNodeAttr("password", authNodes.item(i)));
				// Base64 of "username:password" in UTF-8, the credential form used by HTTP Basic
				// authentication; for example, admin/admin gives "YWRtaW46YWRtaW4=".
				String base64 = Base64.getEncoder()
						.encodeToString(new String(username + ":" + password).getBytes(StandardCharsets.UTF_8));
				log.info("REST API:: registered Auth: " + username);
				authItems.add(new RestAuthItem(username, password, base64));
			}

		}

		if (authItems.size() == 0) {
			log.info("REST API:: no auth items on the list, no authorization is required then!");
		}

		// The Vector is copied into an array of its own size, so with no auth children the result
		// is an empty array, not null.
		return new RestSettings(ipList, authItems.toArray(new RestAuthItem[authItems.size()]));
	}

	private static AdvanceSettings readAdvancedSettings(Node root) {
		Node advanced = XMLParser.getNode("AdvancedSettings", root.getChildNodes());

		NodeList nodes = advanced.getChildNodes();
		// Any value other than "true" in some letter case, such as "yes" or "1", reads as false.
		boolean isNaglesAlgorithm = XMLParser.getNodeValue("NaglesAlgorithm", nodes).equalsIgnoreCase("true");
		boolean isReuseAddresses = XMLParser.getNodeValue("ReuseAddresses", nodes).equalsIgnoreCase("true");

		log.info("AdvancedSettings :: NaglesAlgorithm: " + isNaglesAlgorithm);
		log.info("AdvancedSettings :: ReuseAddresses: " + isReuseAddresses);

		return new AdvanceSettings(isNaglesAlgorithm, isReuseAddresses);
	}

	/**
	 * When getNode returns null for this section, the no-argument ReportingSettings is returned
	 * instead, so a successful read never leaves this field null. The generated template has no
	 * such section.
	 */
	private static ReportingSettings readReportingSettings(Node root) {
		Node reporting = XMLParser.getNode("ReportingSettings", root.getChildNodes());
		if (reporting != null) {

			NodeList nodes = reporting.getChildNodes();
			String apiKey = String.valueOf(XMLParser.getNodeValue("APIKey", nodes));
			String apiSecret = String.valueOf(XMLParser.getNodeValue("APISecret", nodes));

			log.info("ReportingSettings :: apiKey: " + apiKey);
			log.info("ReportingSettings :: apiSecret: *****");

			Node reportingList = XMLParser.getNode("ReportingList", nodes);
			NodeList reportNodes = reportingList.getChildNodes();

			Vector<ReportingUserItem> reportItems = new Vector<>();

			for (int i = 0; i < reportNodes.getLength(); i++) {

				if (reportNodes.item(i).getNodeName().equals("report")) {
					String phoneNumber = String.valueOf(XMLParser.getNodeAttr("number", reportNodes.item(i)));
					// The level is stored in lower case, e.g. "WARN" becomes "warn"; the number is
					// kept as written.
					String reportLevel = String.valueOf(XMLParser.getNodeAttr("level", reportNodes.item(i))).toLowerCase();
					log.info("ReportingSettings :: Target :: " + phoneNumber + " (level: " + reportLevel + ")");
					reportItems.add(new ReportingUserItem(phoneNumber, reportLevel));
				}
			}

			// SMSEndpoint is read from the same children of ReportingSettings as the API key and
			// secret.
			return new ReportingSettings(apiKey, apiSecret,
					reportItems.toArray(new ReportingUserItem[reportItems.size()]), XMLParser.getNodeValue("SMSEndpoint", nodes));

		}
		return new ReportingSettings();
	}

	private static TranscoderSettings readTranscoderSettings(Node root) {

		// Starting from an empty TranscoderSettings means a file without a Transcoder section
		// still yields a non-null object with no presets.
		TranscoderSettings settings = new TranscoderSettings();
		Node trancoderNode = XMLParser.getNode("Transcoder", root.getChildNodes());

		if (trancoderNode != null) {

			Node ffmpegNode = XMLParser.getNode("FFMPEG", trancoderNode.getChildNodes());
			// Command and Path must hold text: an empty element has no first child, and calling
			// getNodeValue on it throws, which fails the whole read.
			settings.setFFMPEGCommand(
					XMLParser.getNode("Command", ffmpegNode.getChildNodes()).getFirstChild().getNodeValue());
			log.info("FFMPEG :: Command :: " + settings.getFFMPEGCommand());

			settings.setFFMPEGPath(
					XMLParser.getNode("Path", ffmpegNode.getChildNodes()).getFirstChild().getNodeValue());
			log.info("FFMPEG :: Path :: " + settings.getFFMPEGPath());

			Node presetListNode = XMLParser.getNode("PresetList", trancoderNode.getChildNodes());

			NodeList presetListNodes = presetListNode.getChildNodes();

			// Each Preset element is parsed by its own TranscoderPresetItem and added in document
			// order; other children are skipped.
			for (int i = 0; i < presetListNodes.getLength(); i++) {
				if (presetListNodes.item(i).getNodeName().equals("Preset")) {
					TranscoderPresetItem presetItem = new TranscoderPresetItem(presetListNodes.item(i));

					settings.addPreset(presetItem);

					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Suffix: " + presetItem.getSuffix());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Resolution: "
							+ presetItem.getVideoWidth() + "x" + presetItem.getVideoHeight());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Video Bitrate: "
							+ presetItem.getVideoBitrate());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Audio Bitrate: "
							+ presetItem.getAudioBitrate());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Profile: "
							+ presetItem.getEncodingProfile());
					log.info("TranscodingPreset :: " + presetItem.getName() + " :: Tune: " + presetItem.getTune());
				}
			}

		}

		return settings;
	}

	/**
	 * Parses the ControlPanel section the same way readRestSettings parses REST, reusing
	 * RestAuthItem with the same Base64 username:password form.
	 */
	private static CPanelSettings readCPanelSettings(Node root) {
		Node controlPanel = XMLParser.getNode("ControlPanel", root.getChildNodes());

		NodeList nodes = controlPanel.getChildNodes();
		Node ipWhiteListNode = XMLParser.getNode("IPWhiteList", nodes);
		NodeList ipNodes = ipWhiteListNode.getChildNodes();
		String[] ipList = {};

		Vector<RestAuthItem> authItems = new Vector<>();

		// With no children, as in the template's empty <IPWhiteList></IPWhiteList>, ipList stays
		// an empty array.
		if (ipWhiteListNode.getChildNodes().getLength() > 0) {
			String ipWhiteList = ipNodes.item(0).getNodeValue().replaceAll("\\s+", "");
			ipList = ipWhiteList.split(",");
			for (int j = 0; j < ipList.length; j++) {
				log.info("CPanel Access:: registered IP: " + ipList[j]);
			}

		} else {
			log.info("CPanel Access:: no IPs on the list, all IP are allowed then!");
		}

		Node authNode = XMLParser.getNode("Authorization", nodes);
		NodeList authNodes = authNode.getChildNodes();
		for (int i = 0; i < authNodes.getLength(); i++) {

			if (authNodes.item(i).getNodeName().equals("auth")) {
				String username = String.valueOf(XMLParser.getNodeAttr("username", authNodes.item(i)));
				String password = String.valueOf(XMLParser.getNodeAttr("password", authNodes.item(i)));
				String base64 = Base64.getEncoder()
						.encodeToString(new String(username + ":" + password).getBytes(StandardCharsets.UTF_8));
				log.info("CPanel Access:: registered Auth: " + username);
				authItems.add(new RestAuthItem(username, password, base64));
			}

		}

		if (authItems.size() == 0) {
			log.info("CPanel Access:: no auth items on the list, no authorization is required then!");
		}

		return new CPanelSettings(ipList, authItems.toArray(new RestAuthItem[authItems.size()]));
	}

	/**
	 * Fills the template's placeholders from Main's ev* values and writes the result to
	 * <configDirectory>/config/preferences.xml. A port of -1 or a string of "none" selects the
	 * built-in default. It must run after configDirectory has been set.
	 */
	private static void prepareDefaultConfig() throws NoVariableException, IOException {
		log.info("Preferences.xml file does not exists - creating one!");
		File configFolderDir = new File(configDirectory + File.separator + CONFIG_FOLDER_NAME);
		// mkdirs also creates any missing parent directories of the config folder.
		if (!configFolderDir.exists()) {
			configFolderDir.mkdirs();
		}

		// A certificate adds SSL vhosts on the SSL ports; their placeholders are filled below.
		if (Main.evCertificatePath.equals("none")) {
			// This replacement must come first, because the SSL block inserted in the else branch
			// brings in the placeholders that the later replacements fill; in the opposite order
			// they would stay in the file as literal text.
			defaultConfig = defaultConfig.replace("$sslVHosts", "");
		} else {
			defaultConfig = defaultConfig.replace("$sslVHosts", "		<VHost host=\"127.0.0.1\" port=\"$rtmpSSLPort\" isSSL=\"true\">\n"
					+ "			<Protocols>RTMP</Protocols>\n" + "			<Certificate path=\"$certPath\" password=\"$certPass\" />\n"
					+ "		</VHost>\n" + "\n" + "		<VHost host=\"127.0.0.1\" port=\"$wsSSLPort\" isSSL=\"true\">\n"
					+ "			<Protocols>WEBSOCKETS, HTTP</Protocols>\n" + "			<Certificate path=\"$certPath\" password=\"$certPass\" />\n"
					+ "		</VHost>\n");
		}

		// A value of -1 selects the default ports: 8080 for WebSocket/HTTP, 8443 for its SSL
		// variant, 1935 for RTMP and 1936 for RTMP over SSL. "$wsPort" is not a prefix of
		// "$wsSSLPort", so the two replacements never touch each other's text.
		if (Main.evWSPort == -1) {
			defaultConfig = defaultConfig.replace("$wsPort", String.valueOf(8080));
		} else {
			defaultConfig = defaultConfig.replace("$wsPort", String.valueOf(Main.evWSPort));
		}

		if (Main.evWSSSLPort == -1) {
			// Without a certificate, $wsSSLPort and $rtmpSSLPort are no longer in the template, so
			// these two replacements change nothing.
			defaultConfig = defaultConfig.replace("$wsSSLPort", String.valueOf(8443));
		} else {
			defaultConfig = defaultConfig.replace("$wsSSLPort", String.valueOf(Main.evWSSSLPort));
		}

		if (Main.evRTMPPort == -1) {
			defaultConfig = defaultConfig.replace("$rtmpPort", String.valueOf(1935));
		} else {
			defaultConfig = defaultConfig.replace("$rtmpPort", String.valueOf(Main.evRTMPPort));
		}

		if (Main.evRTMPSSLPort == -1) {
			defaultConfig = defaultConfig.replace("$rtmpSSLPort", String.valueOf(1936));
		} else {
			defaultConfig = defaultConfig.replace("$rtmpSSLPort", String.valueOf(Main.evRTMPSSLPort));
		}

		// "none" selects developer; any other value is inserted as given.
		if (Main.evSerialKey.equals("none")) {
			defaultConfig = defaultConfig.replace("$serialKey", "developer");
		} else {
			defaultConfig = defaultConfig.replace("$serialKey", Main.evSerialKey);
		}

		if (Main.evServerDomain.equals("none")) {
			defaultConfig = defaultConfig.replace("$serverDomain", "localhost");
		} else {
			defaultConfig = defaultConfig.replace("$serverDomain", Main.evServerDomain);
		}

		if (Main.evCertificatePath.equals("none")) {
			// $certPath and $certPass each occur twice in the SSL block, and String.replace fills
			// every occurrence.
			defaultConfig = defaultConfig.replace("$certPath", "");
		} else {
			defaultConfig = defaultConfig.replace("$certPath", Main.evCertificatePath);
		}

		if (Main.evCertificatePassword.equals("none")) {
			defaultConfig = defaultConfig.replace("$certPass", "");
		} else {
			defaultConfig = defaultConfig.replace("$certPass", Main.evCertificatePassword);
		}

		// defaultConfig is modified in place, so the filled text stays in this static field, and a
		// second call in the same process finds no placeholders left and writes the same values
		// again.
		FileWriter writer = new FileWriter(
				configDirectory + File.separator + CONFIG_FOLDER_NAME + File.separator + CONFIG_FILE_NAME);
		writer.write(defaultConfig);
		writer.close();
	}

	// Getters
	public static ParameterSettings getParameterSettings() {
		// Each getter returns the object stored by the last readServerConfig call, or null for a
		// section that has not been read yet.
		return parameterSettings;
	}

	public static ArrayList<VHostSettings> getVHostSettings() {
		// The list object itself is returned, so adding or removing entries changes what every
		// other caller sees.
		return vhostSettings;
	}

	public static ThreadSettings getThreadSettings() {
		return threadSettings;
	}

	public static LicenseSettings getLicenseSettings() {
		return licenseSettings;
	}

	public static IdentitySettings getIdentitySettings() {
		return identitySettings;
	}

	public static ArrayList<ApplicationSettings> getApplicationList() {
		return applications;
	}

	public static RestSettings getRestSettings() {
		return restSettings;
	}

	public static TranscoderSettings getTranscoderSettings() {
		return transcoderSettings;
	}

	public static CPanelSettings getCPanelSettings() {
		return cpanelSettings;
	}

	public static ReportingSettings getReportingSettings() {
		return reportingSettings;
	}
}
