/*
 * Serves the control panel's application pages. Each action follows the same steps. For HTTP it
 * checks the Authorization header and client address against the control panel settings. If the
 * check passes, it builds the page from CPanelBuilder's header, menus and footer around its own
 * HTML and sends it with status 200; otherwise it sends the auth packet. A WebSocket gets CPBase's
 * answer and any other protocol is closed. appTable, appMenu and streamLink build the shared
 * pieces, while getParameter and splitRTMPURL read and check form input. Names, keys and form text
 * pass through escapeHtml before entering the page.
 */
package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.ISourcePipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.source.RTMPPullSource;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLParameter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import static com.nordara.storm.cpanel.builder.CPanelBuilder.escapeHtml;

/**
 * Control-panel pages for the applications and their streams: a summary, the list, one
 * application's info, settings and streams, and the forms that create a stream or pull one from
 * another RTMP server. Route parameters come in the HashMap ("appName"), form fields through the
 * URLAddress.
 */
public class CPApplication extends AbstractController implements ITrafficController {

    /**
     * Summary page: one row with the number of live applications, the number ever created, and the
     * streams, viewers and bandwidth summed over all of them.
     */
    public static void appsInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        // Only HTTP gets a page; the WebSocket and fallback branches are the same in every action
        // of this class.
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // The Authorization header and the client address decide access; on false, no page
            // content is built at all.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                // buildNavMenu and buildAppMenu receive the key of the current section and
                // sub-page; the title differs per page.
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Applications");
                String content = CPanelBuilder.buildNavMenu("applications");
                content += CPanelBuilder.buildAppMenu("info");
                content += "<h1>Applications</h1>";
                content += "<hr>";

                // One snapshot array feeds both the count and the sums, so every figure in the row
                // comes from the same set of applications.
                IApplication[] applications = ApplicationManager.getAsArray();
                int streams = 0, viewers = 0;
                // Bandwidth is summed in a long, streams and viewers in ints; with no applications
                // the count and all three totals are 0.
                long bandwidth = 0;
                for (IApplication application : applications) {
                    streams += application.getStreamCount();
                    viewers += application.getViewerConnectionCount();
                    bandwidth += application.getTotalBandwidth();
                }
                content += "<table>";
                content += "<tr>";
                content += "<th>Applications</th>";
                content += "<th>Created applications</th>";
                content += "<th>Streams</th>";
                content += "<th>Viewers</th>";
                content += "<th>Bandwidth</th>";
                content += "</tr>";
                content += "<tr>";
                // Counts the applications in the snapshot taken by getAsArray.
                content += "<td>" + applications.length + "</td>";
                content += "<td>" + ApplicationManager.getTotalApplicationsCreated() + "</td>";
                content += "<td>" + streams + "</td>";
                content += "<td>" + viewers + "</td>";
                content += "<td>" + bandwidth + "</td>";
                content += "</tr>";
                content += "</table>";
                content += "<br>";
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                // The page is one string of header, content and footer, sent with status 200 as
                // text/html.
                send(socketConnection, HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML));
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                // Sends the auth packet instead of a page; the warning logs the address, not the
                // credentials.
                send(socketConnection, HTTPResponseBuilder.createAuthPacket());
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            // A WebSocket gets CPBase.onWebSocket's answer instead of a page.
            CPBase.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            // A connection that is neither HTTP nor WebSocket is closed without any response.
            socketConnection.close();
        }
    }

    /**
     * List page: the same snapshot of applications rendered by appTable, one linked row per
     * application.
     */
    public static void appListAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Application List");
                String content = CPanelBuilder.buildNavMenu("applications");
                // Passes "list" where the summary page passes "info".
                content += CPanelBuilder.buildAppMenu("list");
                content += "<h1>Application List</h1>";
                content += "<hr>";

                content += appTable(ApplicationManager.getAsArray());
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                send(socketConnection, HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML));
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                send(socketConnection, HTTPResponseBuilder.createAuthPacket());
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            CPBase.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Info page for the application named by the route's appName: the application menu and a
     * single-row appTable, or a not-found heading.
     */
    public static void appInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Application");
                String content = CPanelBuilder.buildNavMenu("applications");
                // appName comes from the route, not the query, and may be any text, so it is
                // escaped wherever it is echoed.
                String appName = parameters.get("appName");
                // The same lookup that the RTMP connect uses; a null result means no application
                // has that name.
                IApplication application = ApplicationManager.get(appName);
                // An unknown name still gets status 200, with a not-found heading and no
                // application menu.
                if (application == null) {
                    content += "<h1>Application \"" + escapeHtml(appName) + "\" has not been found</h1>";
                } else {
                    // On the pages of one application, appMenu takes the place of buildAppMenu.
                    content += appMenu(appName);
                    content += "<h1>" + escapeHtml(appName) + " :: Application</h1>";
                    content += "<hr>";
                    // Wraps the single application in an array so appTable can be reused.
                    content += appTable(new IApplication[]{application});
                }
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                send(socketConnection, HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML));
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                send(socketConnection, HTTPResponseBuilder.createAuthPacket());
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            CPBase.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Settings page: read-only tables for the application's RTMP controller, secure stream,
     * transcoder, MP4 muxer, DVR and recording settings, each value printed in its string form.
     */
    public static void appSettingsAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // The page only calls getters, so viewing it changes nothing in the application.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Application Settings");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                IApplication application = ApplicationManager.get(appName);
                if (application == null) {
                    content += "<h1>Application \"" + escapeHtml(appName) + "\" has not been found</h1>";
                } else {
                    content += appMenu(appName);
                    content += "<h1>" + escapeHtml(appName) + " :: Settings</h1>";
                    content += "<hr>";

                    // Read once and used for every cell of the RTMP table.
                    RTMPControllerSettings rtmp = application.getRTMPControllerSettings();
                    content += "<h2>RTMP Controller</h2>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Allow publish</th>";
                    content += "<th>Allow overwrite</th>";
                    content += "<th>Allow playback</th>";
                    content += "<th>Keep client streams alive</th>";
                    content += "<th>Playback auth required</th>";
                    content += "<th>Authorization</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + rtmp.getIfAllowStreamPublish() + "</td>";
                    content += "<td>" + rtmp.getIfAllowStreamOverwrite() + "</td>";
                    content += "<td>" + rtmp.getIfAllowClientPlayback() + "</td>";
                    content += "<td>" + rtmp.getIfKeepClientStreamsAlive() + "</td>";
                    content += "<td>" + rtmp.getIfPlaybackAuthRequired() + "</td>";
                    // Shows whether authorization is on and, in parentheses, its type; the type is
                    // printed even when authorization is off.
                    content += "<td>" + rtmp.getAuthSettings().getIfEnabled() + " (" + rtmp.getAuthSettings().getType() + ")</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";

                    content += "<h2>Secure Stream</h2>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Enabled</th>";
                    content += "<th>Check viewer IP</th>";
                    content += "<th>Token lifespan</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + application.getSecuritySettings().isEnabled() + "</td>";
                    content += "<td>" + application.getSecuritySettings().isCheckViewerIP() + "</td>";
                    // The lifespan is printed as a bare number with no unit.
                    content += "<td>" + application.getSecuritySettings().getTokenLifespan() + "</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";

                    content += "<h2>Live Transcoding</h2>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Enabled</th>";
                    content += "<th>Presets</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + application.getLiveTranscoderSettings().isEnabled() + "</td>";
                    // The preset list and the record path are escaped as free text; booleans and
                    // sizes are printed as they are.
                    content += "<td>" + escapeHtml(application.getLiveTranscoderSettings().getEnabledPresets()) + "</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";

                    content += "<h2>MP4 Muxer</h2>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Variable FPS</th>";
                    content += "<th>Key frame compensation</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + application.getMP4MuxerSettings().getIfVariableFPS() + "</td>";
                    content += "<td>" + application.getMP4MuxerSettings().getIfKeyFrameCompensation() + "</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";

                    content += "<h2>DVR</h2>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Enabled</th>";
                    content += "<th>Cache size</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + application.getDvrSettings().isEnabled() + "</td>";
                    // Cache sizes and the maximum storage size appear as raw numbers, unconverted.
                    content += "<td>" + application.getDvrSettings().getCacheSize() + "</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";

                    content += "<h2>Recording</h2>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Enabled</th>";
                    content += "<th>Save path</th>";
                    content += "<th>Cache size</th>";
                    content += "<th>Max storage size</th>";
                    content += "<th>Remove old files</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + application.getRecordingSettings().isEnabled() + "</td>";
                    content += "<td>" + escapeHtml(application.getRecordingSettings().getRecordPath()) + "</td>";
                    content += "<td>" + application.getRecordingSettings().getCacheSize() + "</td>";
                    content += "<td>" + application.getRecordingSettings().getMaxStorageSize() + "</td>";
                    content += "<td>" + application.getRecordingSettings().getIfRemoveOldFiles() + "</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";
                }
                // Runs whether or not the application was found, so both branches end the page the
                // same way.
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                send(socketConnection, HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML));
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                send(socketConnection, HTTPResponseBuilder.createAuthPacket());
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            CPBase.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Stream list page: one row per stream with its linked key, video stream type, state, source
     * type, viewer count, start time and current bandwidth.
     */
    public static void appStreamListAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            // The same address serves the authorization check and the warning.
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Stream List");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                IApplication application = ApplicationManager.get(appName);
                if (application == null) {
                    content += "<h1>Application \"" + escapeHtml(appName) + "\" has not been found</h1>";
                } else {
                    content += appMenu(appName);
                    content += "<h1>" + escapeHtml(appName) + " :: Streams</h1>";
                    content += "<hr>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Stream key</th>";
                    content += "<th>Type</th>";
                    content += "<th>State</th>";
                    content += "<th>Source</th>";
                    content += "<th>Viewers</th>";
                    content += "<th>Started</th>";
                    content += "<th>Bandwidth</th>";
                    content += "</tr>";
                    // One list from getStreamList fills the whole table; an application without
                    // streams gives only the header row.
                    ArrayList<IStreamPipeline> streamList = application.getStreamList();
                    for (int i = 0; i < streamList.size(); i++) {
                        content += "<tr>";
                        content += "<td>" + streamLink(application, streamList.get(i)) + "</td>";
                        content += "<td>" + streamList.get(i).getVideoStreamType() + "</td>";
                        content += "<td>" + streamList.get(i).getState() + "</td>";
                        // Only an ISourcePipeline source has a source type to show; any other
                        // source, or null, prints "-".
                        content += "<td>" + (streamList.get(i).getSource() instanceof ISourcePipeline ? ((ISourcePipeline) streamList.get(i).getSource()).getSourceType() : "-") + "</td>";
                        content += "<td>" + streamList.get(i).getViewersOnlineCount() + "</td>";
                        // getStartTime is read as epoch milliseconds and printed by Date's default
                        // toString in the server's time zone.
                        content += "<td>" + new Date(streamList.get(i).getStartTime()) + "</td>";
                        // Shows the meter's current bandwidth, not a total.
                        content += "<td>" + streamList.get(i).getBWMeter().getCurrentBandwidth() + "</td>";
                        content += "</tr>";
                    }
                    content += "</table>";
                    content += "<br>";
                }
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                send(socketConnection, HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML));
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                send(socketConnection, HTTPResponseBuilder.createAuthPacket());
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            CPBase.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * With a "streamKey" parameter, creates a stream under that key which stays when its publisher
     * leaves (as createStreamByStreamKey does, an existing stream of that key is replaced). Without
     * one, shows the form.
     */
    public static void appCreateStreamAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        // Protocol and authorization handling match the other pages; only the content differs.
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // Authorization is checked before anything is created, so a refused request changes
            // nothing.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Create Stream");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                IApplication application = ApplicationManager.get(appName);
                if (application == null) {
                    content += "<h1>Application \"" + escapeHtml(appName) + "\" has not been found</h1>";
                } else {
                    content += appMenu(appName);
                    content += "<h1>" + escapeHtml(appName) + " :: Create Stream</h1>";
                    content += "<hr>";
                    // getParameter turns a blank field into null, so submitting an empty key shows
                    // the form again instead of creating a stream.
                    String streamKey = getParameter(address, "streamKey");
                    if (streamKey == null) {
                        // The form uses GET, so its fields return as query parameters that
                        // getParameter reads from the URLAddress.
                        content += "<form method=\"get\">";
                        content += "<label>streamKey <input type=\"text\" name=\"streamKey\"></label><br>";
                        content += "<input type=\"submit\" value=\"Send\"></form>";
                    } else {
                        // A null result is reported as text, and the key is escaped because it
                        // came from the query.
                        IStreamPipeline stream = application.createStreamByStreamKey(streamKey, false);
                        if (stream == null)
                            content += "<p>Stream \"" + escapeHtml(streamKey) + "\" could not be created</p>";
                        else
                            content += "<p>Stream " + streamLink(application, stream) + " has been created</p>";
                    }
                }
                // Reached on every branch, so the form, the error and the success pages all end
                // the same way.
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                send(socketConnection, HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML));
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                send(socketConnection, HTTPResponseBuilder.createAuthPacket());
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            CPBase.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * With a "url" parameter (rtmp://host[:port]/app/stream), pulls that stream into the
     * application under "streamKey" (the remote name by default), with a "token", with "username"
     * and "password", or with no authorization. Without one, shows the form.
     */
    public static void appCreatePullStreamAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // As on the create-stream page, nothing is created unless the check passes.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Pull Stream");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                IApplication application = ApplicationManager.get(appName);
                // An unknown application stops here, before the URL is parsed.
                if (application == null) {
                    content += "<h1>Application \"" + escapeHtml(appName) + "\" has not been found</h1>";
                } else {
                    content += appMenu(appName);
                    content += "<h1>" + escapeHtml(appName) + " :: Pull Stream</h1>";
                    content += "<hr>";
                    // The URL is split once: no url shows the form, an unparseable one shows a
                    // message, and a valid one goes on to create the stream.
                    String url = getParameter(address, "url");
                    // target is null both when url is absent and when splitRTMPURL rejects it;
                    // testing url first keeps the two cases apart.
                    String[] target = url != null ? splitRTMPURL(url) : null;
                    if (url == null) {
                        // The empty form has all five fields; leaving token and username blank
                        // pulls without authorization.
                        content += "<form method=\"get\">";
                        content += "<label>url <input type=\"text\" name=\"url\"></label><br>";
                        content += "<label>streamKey <input type=\"text\" name=\"streamKey\"></label><br>";
                        content += "<label>token <input type=\"text\" name=\"token\"></label><br>";
                        content += "<label>username <input type=\"text\" name=\"username\"></label><br>";
                        content += "<label>password <input type=\"text\" name=\"password\"></label><br>";
                        content += "<input type=\"submit\" value=\"Send\"></form>";
                    } else if (target == null) {
                        // The rejected URL is echoed escaped because it came straight from the
                        // query.
                        content += "<p>Incorrect RTMP URL: " + escapeHtml(url) + "</p>";
                    } else {
                        String streamKey = getParameter(address, "streamKey") != null ? getParameter(address, "streamKey") : target[2];
                        // Uses the one-argument createStreamByStreamKey, unlike the create-stream
                        // page.
                        IStreamPipeline stream = application.createStreamByStreamKey(streamKey);
                        // When the stream can't be created, no pull source is made.
                        if (stream == null) {
                            content += "<p>Stream \"" + escapeHtml(streamKey) + "\" could not be created</p>";
                        } else {
                            // A token wins over a username when both are filled; a username
                            // without a password passes null as the password, since getParameter
                            // returns null for a blank field.
                            if (getParameter(address, "token") != null)
                                RTMPPullSource.createWithToken(target[0], target[1], target[2], getParameter(address, "token"), stream);
                            else if (getParameter(address, "username") != null)
                                RTMPPullSource.createWithCredentials(target[0], target[1], target[2], getParameter(address, "username"), getParameter(address, "password"), stream);
                            else
                                RTMPPullSource.createWithNoAuth(target[0], target[1], target[2], stream);
                            content += "<p>Pulling " + escapeHtml(url) + " into " + streamLink(application, stream) + "</p>";
                        }
                    }
                }
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                send(socketConnection, HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML));
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                send(socketConnection, HTTPResponseBuilder.createAuthPacket());
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            CPBase.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Splits rtmp://host:port/app/stream into {"rtmp://host:port", "app", "stream"}; null when the
     * URL has no application and stream.
     */
    static String[] splitRTMPURL(String url) {
        try {
            // java.net.URI does the parsing; a syntax error such as a space throws
            // URISyntaxException, which the catch below turns into null.
            URI uri = new URI(url);
            // The leading slash is dropped and the path split at the next slash, so "/live/a/b"
            // gives app "live" and stream "a/b".
            String[] path = uri.getPath() == null ? new String[0] : uri.getPath().replaceFirst("^/", "").split("/", 2);
            if (uri.getScheme() == null || uri.getAuthority() == null || path.length < 2 || path[0].isEmpty() || path[1].isEmpty())
                return null;
            return new String[]{uri.getScheme() + "://" + uri.getAuthority(), path[0], path[1]};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The table of the given applications, one row each, the name linking to its page.
     */
    private static String appTable(IApplication[] applications) {
        // Rows follow the order of the given array; an empty array gives a table with only the
        // header row.
        String content = "<table>";
        content += "<tr>";
        content += "<th>Name</th>";
        content += "<th>Type</th>";
        content += "<th>Started</th>";
        content += "<th>Streams</th>";
        content += "<th>Created streams</th>";
        content += "<th>Viewers</th>";
        content += "<th>Bandwidth</th>";
        content += "</tr>";
        for (int i = 0; i < applications.length; i++) {
            content += "<tr>";
            // The name is escaped in both the href and the link text, and the link leads to the
            // application's info page.
            content += "<td><a href=\"/cpanel/applications/" + escapeHtml(applications[i].getName()) + "\">" + escapeHtml(applications[i].getName()) + "</a></td>";
            content += "<td>" + applications[i].getApplicationType() + "</td>";
            // getStartDate is read as epoch milliseconds.
            content += "<td>" + new Date(applications[i].getStartDate()) + "</td>";
            content += "<td>" + applications[i].getStreamCount() + "</td>";
            content += "<td>" + applications[i].getCreatedStreamsCount() + "</td>";
            content += "<td>" + applications[i].getViewerConnectionCount() + "</td>";
            content += "<td>" + applications[i].getTotalBandwidth() + "</td>";
            content += "</tr>";
        }
        content += "</table>";
        content += "<br>";
        return content;
    }

    /**
     * The links of one application's pages ("appName" as the route gives it).
     */
    private static String appMenu(String appName) {
        // All page links are built from this one base path: info, /settings, /stream-list,
        // /create-stream and /pull-stream.
        String link = "/cpanel/applications/" + escapeHtml(appName);
        return "<ul><li>Application:</li> <li><a href=\"" + link + "\">[Info]</a></li> <li><a href=\"" + link + "/settings\">[Settings]</a></li>"
                + " <li><a href=\"" + link + "/stream-list\">[Streams]</a></li> <li><a href=\"" + link + "/create-stream\">[Create stream]</a></li>"
                + " <li><a href=\"" + link + "/pull-stream\">[Pull stream]</a></li></ul><hr>";
    }

    /**
     * Package-private link to a stream's own page, /cpanel/applications/APP/streams/KEY, with the
     * key as its text; used by the list page and both create pages.
     */
    static String streamLink(IApplication application, IStreamPipeline stream) {
        return "<a href=\"/cpanel/applications/" + escapeHtml(application.getName()) + "/streams/" + escapeHtml(stream.getStreamKey()) + "\">" + escapeHtml(stream.getStreamKey()) + "</a>";
    }

    /**
     * The decoded value of a query parameter; null when it is absent or empty.
     */
    static String getParameter(URLAddress address, String name) {
        // No parameters at all, a missing name, a null raw value and an empty raw value all give
        // null, so callers test only for null.
        URLParameter parameter = address.hasParameters() ? address.getParameters().get(name) : null;
        if (parameter == null || parameter.getRAWValue() == null || parameter.getRAWValue().isEmpty())
            return null;
        // Emptiness is judged on the raw value, while callers get the decoded value.
        return parameter.getDecodedValue();
    }
}
