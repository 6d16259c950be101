/*
 * Static controller for the server's licensing state. initialize must run first. It sets the
 * logger and config root, and writes the public key and a default license file when the license
 * folder is new. It then installs a fixed license for the developer or unlimited key, or when the
 * module is off, and otherwise opens a LicenseConnection. Connection callbacks drive the state:
 * open sets CHECKING; arriving license data sets VALID, EXPIRED or INVALID; a close tears down,
 * waits and reconnects, falling back to the stored file after repeated failures before any
 * success.
 */
package com.nordara.storm.licensing;

import com.nordara.storm.Config;
import com.nordara.storm.Main;
import com.nordara.storm.licensing.enums.LicenseState;
import com.nordara.storm.licensing.exception.InvalidLicenseException;
import com.nordara.storm.licensing.exception.LicenseExpiredException;
import com.nordara.utilities.bytes.ByteUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManager {

	/**
	 * Seconds that onConnectionClose sleeps before reconnecting; it becomes 15000 ms there.
	 */
	private static final int RESTART_DELAY_IN_SEC = 15;
	/**
	 * Limits connection attempts only until the first license message arrives. connectionAttempt
	 * is never reset, so after that it only feeds the log line.
	 */
	private static final int MAX_RECONNECT_ATTEMPT = 5;

	private static final String MASTER_LICENSE_SERVER_URL = "wss://license01.vendor.example";
	private static final String LICENSE_PATH = "/storm/licensing";
	private static final String LICENSE_FOLDER = "license";

	// Variables
	private static LicenseState licenseState = LicenseState.NOT_INITIALIZED;
	/**
	 * Current socket; it is null between cleanUp and the next startConnection. LicenseCheckTask
	 * reads it through getActiveLicenseConnection.
	 */
	private static LicenseConnection connection;
	private static ClientLicense clientLicense;
	private static Logger logger;
	private static String configRootDir;
	private static int connectionAttempt = 0;
	/**
	 * Hex text of the public key bytes written to storm-public.key; LicenseReader loads that file
	 * to verify license signatures.
	 */
	private static String publicKeyByteArray = "5253410030820122300D06092A864886F70D01010105000382010F003082010A0282010100900632BC7CC154D91CE60B2A1198290A924F2747A332964EE125C1658945C9928F367EDA9FE8C1F7B448191C377205CBA0F6C284414D8198EAD119E93705A8B57E4FA97738589CAA89F5717ADD1913E0D60A257A25D3C5742091892D29B2CFE932A78D780DE2067745DF80532FD7C5CE52D81506CE983AC0E75BBDB92E455A85694D70C0C1CD98DC178500ECF1131F429BF16673C6D4EF066600ECC2C3EE7280DC08CD31EA89505A2D11A713A48EFB0E88F968B3A335C410191A65A82D0D5C24ECBFF382191BF61E50429925995088E3613FC9CDE1D8AC5CFFBB19C0DC86943B02FDF68EE28EBC52E2E8000F2FE434BE238769C242123BE0E1B92961CBA31B690203010001";
	/**
	 * Set on the first license message, even one that later fails to parse, and switches
	 * restatConnection from bounded retries to unlimited reconnection.
	 */
	private static boolean hasSucceededOnce = false;

	/**
	 * Initialize license manager
	 */
	public static void initialize(String origConfigRootDir) {
		logger = LogManager.getLogger(LicenseManager.class);
		configRootDir = origConfigRootDir;

		File licenseFolder = new File(origConfigRootDir + File.separator + LICENSE_FOLDER);
		// Files are written only when the folder is created here; an existing folder is used as it
		// is.
		if (!licenseFolder.exists()) {
			licenseFolder.mkdirs();
			prepareLicenseFiles();
		}

		// The key comparison ignores case, so "Developer" also matches. This branch gives 10
		// viewers, 5 broadcasters and 2 transcoding tasks without contacting the server.
		if (Config.getLicenseSettings().getLicenseKey().toLowerCase().equals("developer")) {
			logger.warn(
					"Developer license has been activated. Your server is limited to 5 concurrent streams and 10 connections!");
			clientLicense = new ClientLicense(10, 5, 2);
			licenseState = LicenseState.VALID;
		} else if (Config.getLicenseSettings().getLicenseKey().toLowerCase().equals("super-license-key-placeholder")) {
			logger.warn("Super license has been activated. Your server is unlimited");
			clientLicense = new ClientLicense(-1, -1, -1);
			licenseState = LicenseState.VALID;
		} else {
			if (Main.START_LICENSING_MODULE) {
				startConnection();
			} else {
				logger.info("Licensing module has been deactivated");
				clientLicense = new ClientLicense(-1, -1, -1);
				licenseState = LicenseState.VALID;
			}
		}
	}

	/**
	 * Creates necessary license files
	 */
	private static void prepareLicenseFiles() {
		File publicKeyFile = new File(
				configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-public.key");

		try {
			FileOutputStream publicKeyStream = new FileOutputStream(publicKeyFile);
			publicKeyStream.write(ByteUtilities.hexStringToByteArray(publicKeyByteArray));
			publicKeyStream.close();

			// The license file written here is replaced once onLicenseDataArrival stores a license
			// from the server.
			FileWriter writer = new FileWriter(
					configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-license.key");
			writer.write("defaultConfig");
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens a TLS websocket connection to the license server
	 */
	private static void startConnection() {

		try {
			// Counted before connecting, so the first try is logged as attempt 1/5.
			connectionAttempt++;
			logger.info("Connecting to license server. Attempt " + connectionAttempt + "/" + MAX_RECONNECT_ATTEMPT);
			SSLContext sslContext = null;
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the JVM's default key managers, trust managers
			// and random source.
			sslContext.init(null, null, null);
			SSLSocketFactory factory = sslContext.getSocketFactory();
			connection = new LicenseConnection(new URI(MASTER_LICENSE_SERVER_URL + LICENSE_PATH + "?encoding=text"));
			connection.setSocketFactory(factory);
			connection.connect();
		} catch (URISyntaxException exception) {
			logger.info("Incorrect URL for license server, shutting down!");
		} catch (Exception exception) {
			System.out.println("license error: " + exception.getMessage());
		}
	}

	public static void setLicenseStatus(LicenseState newState) {
		licenseState = newState;
	}

	/**
	 * Restarting license connection to license server
	 */
	private static void restatConnection() {
		logger.info("Restarting license connection!");
		cleanUp();
		// Before any license has arrived, five connections are tried in total (the one from
		// initialize plus four restarts) before falling back to the stored file. After that, every
		// close leads to a new connection.
		if (hasSucceededOnce == false) {
			if (connectionAttempt < MAX_RECONNECT_ATTEMPT) {
				startConnection();
			} else {
				logger.warn("Failed to obtain a license from the server, reading local file!");
				readLicenseFromFile();
			}
		} else {
			startConnection();
		}
	}

	/**
	 * Executed on successful connection to license server
	 */
	public static void onConnectionStart() {
		logger.info("New connection with license server has been established!");
		licenseState = LicenseState.CHECKING;
	}

	/**
	 * Executed when license data arrives
	 */
	public static void onLicenseDataArrival(String licenseString) {
		hasSucceededOnce = true;
		try {
			clientLicense = LicenseReader.readLicenseFromString(licenseString,
					configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-public.key");
			// Reached only after LicenseReader accepted the license; the reader itself throws
			// LicenseExpiredException for a past date.
			if (!clientLicense.isExpired()) {
				logger.info("License :: Options :: Max Broadcast Count: "
						+ (clientLicense.getMaxStreams() == -1 ? "Unlimited" : clientLicense.getMaxStreams()));
				logger.info("License :: Options :: Max Viewer Count: "
						+ (clientLicense.getMaxConnections() == -1 ? "Unlimited" : clientLicense.getMaxConnections()));
				logger.info("License :: Options :: Max Transcoding: "
						+ (clientLicense.getMaxTranscoding() == -1 ? "Unlimited" : clientLicense.getMaxTranscoding()));
				logger.info("License :: Options :: Expire date: " + clientLicense.getExpireDate());
				logger.info("License read from socket is successful");
				licenseState = LicenseState.VALID;
			} else {
				logger.info("License has expired!");
				licenseState = LicenseState.EXPIRED;
			}

			// Saved only when the reader accepted the text; any exception skips this line, so the
			// file keeps the last accepted license for readLicenseFromFile.
			new LicenseWriter(licenseString,
					configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-license.key");
		} catch (InvalidLicenseException ex) {
			clientLicense = new ClientLicense(0, 0);
			licenseState = LicenseState.INVALID;
			logger.error(
					"Provided license is invalid - please check your License Key and make sure your license is active");
		} catch (LicenseExpiredException ex) {
			clientLicense = new ClientLicense(0, 0);
			licenseState = LicenseState.EXPIRED;
			logger.error(
					"Provided license has expired - please check your License Key and make sure your license is active");
		} catch (Exception ex) {
			// Any other failure leaves the previous license and state unchanged.
			logger.error("Error while parsing the license: " + ex.getMessage());
		}
	}

	/**
	 * Reads license data from configuration file
	 */
	private static void readLicenseFromFile() {
		try {
			clientLicense = LicenseReader.readLicenseFromFile(
					configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-license.key",
					configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-public.key");
			if (!clientLicense.isExpired()) {
				licenseState = LicenseState.VALID;
				logger.info("License :: Options :: Max Broadcast Count: " + clientLicense.getMaxStreams());
				logger.info("License :: Options :: Max Viewer Count: " + clientLicense.getMaxConnections());
				logger.info("License :: Options :: Max transcoding: " + clientLicense.getMaxTranscoding());
				logger.info("License :: Options :: Expire date: " + clientLicense.getExpireDate());
				logger.info("License read from file is successful");
			} else {
				logger.info("License has expired!");
				licenseState = LicenseState.EXPIRED;
			}
			// A disabled license ends the process after its state has been logged.
			if (clientLicense.getIfDisabled()) {
				logger.error("This license has been disabled! Shutting down!");
				System.exit(0);
			}

		} catch (InvalidLicenseException ex) {
			clientLicense = new ClientLicense(0, 0);
			licenseState = LicenseState.INVALID;
			logger.error(
					"Provided license is invalid - please check your License Key and make sure your license is active");
		} catch (LicenseExpiredException ex) {
			// An expired file license gets zero limits without an error log line.
			clientLicense = new ClientLicense(0, 0);
			licenseState = LicenseState.EXPIRED;
		} catch (Exception ex) {
			logger.error("Error while parsing the license: " + ex.getMessage());
		}
	}

	/**
	 * Executed when the connection is closed; waits and reconnects
	 */
	public static void onConnectionClose() {
		if (connection != null) {
			cleanUp();
		}

		try {
			// Blocks the calling thread for 15000 ms before reconnecting.
			Thread.sleep(RESTART_DELAY_IN_SEC * 1000);
		} catch (InterruptedException e) {
		}

		restatConnection();
	}

	/**
	 * Executed in case of connection error
	 */
	public static void onConnectionError() {
		// Only drops the connection; reconnecting is left to onConnectionClose.
		if (connection != null) {
			cleanUp();
		}
	}

	public static ClientLicense getClientLicense() {
		return clientLicense;
	}

	public static int getMaxBroadcastCount() {

		// Returns -1 when no license has been installed yet, the same value that means unlimited.
		if (clientLicense != null) {
			return clientLicense.getMaxStreams();
		}
		return -1;
	}

	public static int getMaxViewerCount() {

		if (clientLicense != null) {
			return clientLicense.getMaxConnections();
		}

		return -1;
	}

	public static int getMaxTranscodingTasks() {
		if (clientLicense != null) {
			return clientLicense.getMaxTranscoding();
		}
		return -1;
	}

	private static void cleanUp() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception exception) {
			}
		}
		connection = null;
		// Resetting to NOT_INITIALIZED makes isLicenseValid return false from a close, through the
		// 15-second wait, until the next connection opens and sets CHECKING.
		licenseState = LicenseState.NOT_INITIALIZED;
	}

	public static boolean isLicenseValid() {
		// CHECKING counts as valid, so the server keeps running while a new license is being
		// fetched.
		return licenseState.equals(LicenseState.VALID) || licenseState.equals(LicenseState.CHECKING);
	}

	/**
	 * @return Return returns current socket connection to the license server
	 */
	public static LicenseConnection getActiveLicenseConnection() {
		return connection;
	}

	public static void setClientLicense(ClientLicense clientLicense) {
		LicenseManager.clientLicense = clientLicense;
	}

	public static LicenseState getLicenseState() {
		return licenseState;
	}

}
