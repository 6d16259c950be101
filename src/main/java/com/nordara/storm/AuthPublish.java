/*
 * Loads publish credentials from an XML file under the config folder into two static maps, one
 * keyed by username and one by token. readPublishConfig records the directory, writes a default
 * file when none exists, parses the file and checks the root version attribute. It then hands the
 * root to readPublishAuth, which rebuilds both maps. The getters expose those maps, which stay
 * null until a read reaches readPublishAuth.
 */
package com.nordara.storm;

import com.nordara.storm.configs.PublishAuthItem;
import com.nordara.storm.configs.excepction.NoVariableException;
import com.nordara.storm.utilities.XMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthPublish {
	/**
	 * Compared with the parsed version as Doubles, so "1.0" and "1" both match while "1.1" is
	 * rejected.
	 */
	final static double CONFIG_FILE_VERSION = 1.0;
	public final static String CONFIG_FOLDER_NAME = "config";
	public final static String CONFIG_FILE_NAME = "auth_publish.xml";
	protected final static Logger log = LogManager.getLogger(AuthPublish.class);

	private static String configDirectory;
	/**
	 * The sample entry sits inside an XML comment, so a freshly created file registers no users or
	 * tokens.
	 */
	private static String defaultConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
			+ "<PublishAuthentication version=\""
			+ "1.0"
			+ "\">\n"
			+ "	<Authorization>\n"
			+ "		<!-- <auth username=\"USERNAME\" password=\"PASSWORD\" /> -->\n"
			+ "	</Authorization>\n" + "</PublishAuthentication>";

	private static HashMap<String, PublishAuthItem> authUserItems;
	private static HashMap<String, PublishAuthItem> authTokenItems;

	/**
	 * Returns true only when the file was parsed, its version matched and the maps were rebuilt;
	 * every failure is logged and yields false instead of throwing.
	 */
	public static Boolean readPublishConfig(String configDirectory) {
		Boolean isSuccessful = false;

		// Must be set before prepareDefaultConfig runs, since that method builds its path from
		// this field.
		AuthPublish.configDirectory = configDirectory;

		try {

			if (!new File(configDirectory + File.separator
					+ AuthPublish.CONFIG_FOLDER_NAME + File.separator
					+ AuthPublish.CONFIG_FILE_NAME).exists()) {
				AuthPublish.prepareDefaultConfig();
			}

			File fXmlFile = new File(configDirectory + File.separator
					+ AuthPublish.CONFIG_FOLDER_NAME + File.separator
					+ AuthPublish.CONFIG_FILE_NAME);

			log.info("Reading config: " + configDirectory + File.separator
					+ AuthPublish.CONFIG_FOLDER_NAME + File.separator
					+ AuthPublish.CONFIG_FILE_NAME);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			dbFactory.setIgnoringComments(true);
			dbFactory.setIgnoringElementContentWhitespace(true);
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);

			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			// Merges adjacent text nodes under the root so later child lookups do not see
			// fragmented text.
			doc.getDocumentElement().normalize();

			NodeList root = doc.getChildNodes();

			Node publishAuthentication = XMLParser.getNode(
					"PublishAuthentication", root);

			// A non-numeric version attribute makes Double.valueOf throw NumberFormatException,
			// which ends in the last, generic handler.
			Double configVersion = Double.valueOf(XMLParser.getNodeAttr(
					"version", publishAuthentication));

			if (!configVersion.equals(CONFIG_FILE_VERSION)) {
				throw new Exception(
						"Incorrect auth_publish file version. Expected: "
								+ CONFIG_FILE_VERSION + " got: " + configVersion);
			}

			readPublishAuth(publishAuthentication);

			isSuccessful = true;

		} catch (NoVariableException e) {
			log.error("Missing parameter: " + e.getMessage());

		} catch (FileNotFoundException e) {
			log.error("Preferences.xml file not found. Trying to create new config file!");
		} catch (IOException e) {
			log.error("Preferences.xml could not be saved:" + e.getMessage());
		} catch (Exception e) {
			log.error("Error parsing preferences.xml :: " + e.getMessage());
		}

		return isSuccessful;
	}

	/**
	 * Replaces both maps with new instances, so a reload discards earlier entries. Only child
	 * elements named "auth" count, and a later entry with the same username or token overwrites
	 * the earlier one.
	 */
	private static void readPublishAuth(Node root) {

		Node authNode = XMLParser.getNode("Authorization", root.getChildNodes());
		NodeList authNodes = authNode.getChildNodes();

		authUserItems = new HashMap<String, PublishAuthItem>();
		authTokenItems = new HashMap<String, PublishAuthItem>();

		for (int i = 0; i < authNodes.getLength(); i++) {

			if (authNodes.item(i).getNodeName().equals("auth")) {
				if (XMLParser.getNodeAttr("username", authNodes.item(i)) != null
						&& XMLParser.getNodeAttr("password",
								authNodes.item(i)) != null) {
					String username = String.valueOf(XMLParser.getNodeAttr(
							"username", authNodes.item(i)));
					String password = String.valueOf(XMLParser.getNodeAttr(
							"password", authNodes.item(i)));

					log.info("Publish Auth:: registered Auth: " + username);
					authUserItems.put(username, new PublishAuthItem(username,
							password));
				}

				// Checked independently of the username test, so one auth element can register
				// both a user and a token.
				if (XMLParser.getNodeAttr("token", authNodes.item(i)) != null) {
					String token = String.valueOf(XMLParser.getNodeAttr(
							"token", authNodes.item(i)));

					if (XMLParser.getNodeAttr("expire", authNodes.item(i)) != null) {
						long expire = 0;

						try {
							// An unparsable expire value leaves expire at 0 instead of skipping
							// the token.
							expire = Long.valueOf(XMLParser.getNodeAttr(
									"expire", authNodes.item(i)));
						} catch (NumberFormatException e) {
						}

						log.info("Publish Auth:: registered Token | Expire: " + expire);
						authTokenItems.put(token, new PublishAuthItem(token,
								expire));
					} else {
						log.info("Publish Auth:: registered Token");
						authTokenItems.put(token, new PublishAuthItem(token));
					}
				}
			}

		}
	}

	/**
	 * Only called when the file is missing; it creates the config folder if needed and writes the
	 * default XML there.
	 */
	private static void prepareDefaultConfig() throws NoVariableException,
			IOException {
		FileWriter writer;

		log.info("auth_publish.xml file does not exists - creating one!");

		File configFolderDir = new File(configDirectory + File.separator
				+ AuthPublish.CONFIG_FOLDER_NAME);

		if (!configFolderDir.exists()) {
			configFolderDir.mkdirs();
		}

		writer = new FileWriter(configDirectory + File.separator
				+ AuthPublish.CONFIG_FOLDER_NAME + File.separator
				+ AuthPublish.CONFIG_FILE_NAME);
		writer.write(defaultConfig);
		writer.close();
	}

	public static HashMap<String, PublishAuthItem> getAuthUserItems() {
		return authUserItems;
	}

	public static HashMap<String, PublishAuthItem> getAuthTokenItems() {
		return authTokenItems;
	}
}
