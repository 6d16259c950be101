/*
 * Websocket client that LicenseManager opens to the license server. When the socket opens, it
 * marks the manager as checking and sends a login followed by a license request. Replies are JSON
 * objects dispatched on msg_type: a license file goes to the manager, a stats request is answered
 * with load figures summed over every application, and a disable command exits the process. Close
 * and error events are passed to the manager, which owns reconnection.
 */
package com.nordara.storm.licensing;

import com.sun.management.OperatingSystemMXBean;
import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.client.AbstractWebSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.storm.Config;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseConnection extends AbstractWebSocketClient {

	/**
	 * Static but assigned in every constructor, so it stays null until the first connection is
	 * created.
	 */
	private static Logger logger;

	// MAIN METHODS

	/**
	 * Constructor
	 */
	public LicenseConnection(URI serverUri) {
		super(serverUri);
		logger = LogManager.getLogger(LicenseConnection.class);
	}

	@Override
	public void onOpen(IServerHandshake handshakedata) {
		// Sets the manager's state to CHECKING before any message goes out, so isLicenseValid
		// keeps returning true while the server answers.
		LicenseManager.onConnectionStart();
		authorize();
	}

	/**
	 * Logs in to the license server and requests the license
	 */
	public void authorize() {
		String serverKey = Config.getLicenseSettings().getLicenseKey();
		String serverPort = "443";
		String stormVersion = "2.0.1";
		String serverArch = System.getProperty("os.arch");
		String serverOSName = System.getProperty("os.name");
		String serverOSVersion = System.getProperty("os.version");
		String runtimeVersion = Runtime.version().toString();

		// The login must go out before GET_LICENSE on the same socket. Values are concatenated
		// into the JSON text as they are, and serverPort is sent as an unquoted number.
		this.send("{\"msg_type\": \"LOG_IN\", \"msg_data\": {" + "\"serverKey\": \"" + serverKey + "\", "
				+ "\"serverPort\": " + serverPort + ", " + "\"stormVersion\": \"" + stormVersion + "\", "
				+ "\"serverArch\": \"" + serverArch + "\", " + "\"serverOSName\" : \"" + serverOSName + "\" ,"
				+ "\"serverOSVersion\": \"" + serverOSVersion + "\", " + "\"runtimeVersion\": \"" + runtimeVersion
				+ "\" , \"isDebug\": false " + "}," + "}");

		this.send("{\"msg_type\": \"GET_LICENSE\", \"msg_data\": {}}");
	}

	@Override
	public void onMessage(String message) {
		try {
			JSONObject jsonObject = new JSONObject(message);

			// A message without msg_type throws JSONException and is only logged; a type that
			// matches no case is ignored.
			switch (jsonObject.getString("msg_type")) {
			case "LICENSE_FILE":
				JSONObject dataQueryObject = jsonObject.getJSONObject("msg_data");
				if (dataQueryObject.has("license_file")) {
					String licenseString = dataQueryObject.getString("license_file");
					if (licenseString != null) {
						LicenseManager.onLicenseDataArrival(licenseString);
						// Leaves the switch only when a license string was present; a missing
						// license_file key falls through to the zero-limit license below.
						break;
					}
				}
				// Installs a license with zero connections and zero streams without changing the
				// manager's state.
				LicenseManager.setClientLicense(new ClientLicense(0, 0));
				logger.warn("Incorrect license file - please check your License Key in preferences.xml file!");
				break;
			case "STAT_REQUEST":

				logger.info("Receiving new stat request!");

				double cpuLoad = 0.0;
				try {
					OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
					// Process CPU load as a fraction of one; if the platform bean cannot be
					// obtained, the load stays 0.0.
					cpuLoad = osBean.getProcessCpuLoad();
				} catch (Exception e) {
				}

				int totalStreamCount = 0;
				int totalConnectionNum = 0;
				long totalBandwidth = 0;
				int j = 0;

				IApplication[] applications = ApplicationManager.getAsArray();
				for (int i = 0; i < applications.length; i++) {
					totalStreamCount += applications[i].getStreamCount();
					totalConnectionNum += applications[i].getViewerConnectionCount();
					totalBandwidth += applications[i].getTotalBandwidth();
				}

				int memory = 0;
				int cpu = 0;

				// Heap in use as an integer percentage: with 200 MB total and 50 MB free,
				// 150*100/200 gives 75.
				memory = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) * 100
						/ Runtime.getRuntime().totalMemory());

				// A load of 0.374 is reported as 37.
				cpu = (int) Math.round(cpuLoad * 100);

				String answer = "{\"msg_type\": \"PUT_STATS\", \"msg_data\": {" + "\"total_streams\": \""
						+ totalStreamCount + "\", " + "\"total_connections\": " + totalConnectionNum + ", "
						+ "\"memory\": \"" + memory + "\", " + "\"cpu\": \"" + cpu + "\", " + "\"bandwidth\" : \""
						+ totalBandwidth + "\" }}";

				this.send(answer);

				break;
			case "DISABLE_SERVER":
				logger.info("Receiving disable server command!");
				try {
					// Ends the JVM with status 0; the break after it is reached only if exit
					// throws.
					System.exit(0);
				} catch (Exception e) {

				}

				break;
			}
		} catch (JSONException e) {
			logger.error("JSON parser error: " + e);
		} catch (Exception e) {
			logger.error("Package parse error: " + e);
		}
	}

	@Override
	public void onMessage(ByteBuffer blob) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		logger.warn("License connection closed" + " | code: " + code + " | reason: " + reason + " | remote:" + remote);
		LicenseManager.onConnectionClose();
	}

	@Override
	public void onError(Exception ex) {
		logger.warn("License Connection Failed");
		// Only cleans up; the manager reconnects from onConnectionClose, not from here.
		LicenseManager.onConnectionError();
	}

	// REQUIRED BUT NON IMPLEMENTED METHODS

	public void sendMessage(String message) {
	}

	@Override
	public String getTrueSocketAddress() {
		return null;
	}

	@Override
	public void addEventListener(SocketEventType event, ISocketEventHandler handler) {
	}

	@Override
	public void dispatchEvent(SocketEventType event) {
	}

	@Override
	public ISocketListener getSocketListener() {
		return null;
	}

	@Override
	public ISocketApplication getSocketApplication() {
		return null;
	}

	@Override
	public boolean hasSocketApplication() {
		return false;
	}

	@Override
	public void setSocketApplication(ISocketApplication socketApplication) {
	}

	@Override
	public void attachSocketWrapper(ISocketWrapper socketWrapper) {
	}

	@Override
	public void acceptConnection() {
	}

	@Override
	public ISocketWrapper getSocketWrapper() {
		return null;
	}

	@Override
	public void write(ByteBuffer buf) {
	}

}
