/*
 * Serves the control panel's per-stream HTML pages over HTTP. Each public action checks the
 * request's protocol and authorization, then finds the stream through findStream from the
 * "appName" and "streamName" parameters. It appends its tables to the header and navigation and
 * sends the whole page with status 200. No state is kept between requests: every page is rebuilt
 * from the live stream pipeline, so its figures are a snapshot taken at request time.
 * connectionTable is shared by the connections and push pages, and the push page filters it to
 * RTMP push harnesses. pushAction is the only action with a side effect: given a URL that
 * splitRTMPURL can parse, it starts an outgoing push.
 */
package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.ISourcePipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.harness.HarnessType;
import com.nordara.storm.streaming.pipeline.harness.RTMPPushClient;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;
import com.nordara.urlrouter.URLAddress;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import static com.nordara.storm.cpanel.CPApplication.getParameter;
import static com.nordara.storm.cpanel.CPApplication.streamLink;
import static com.nordara.storm.cpanel.builder.CPanelBuilder.escapeHtml;

/**
 * Control-panel pages for one stream ("appName", "streamName"): its info, playback addresses,
 * metadata, audio time range, connections, and a form that pushes it to another RTMP server.
 */
public class CPVideoStream extends AbstractController implements ITrafficController {

    /**
     * Summary page: the stream's identity and state, its packet and bandwidth counters, then its
     * substreams. Every action repeats the same skeleton: dispatch on protocol, authorize, build
     * header, navigation, body and footer, then send.
     */
    public static void streamInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        // Only plain HTTP requests get a page. A WebSocket request is handed to
        // CPBase.onWebSocket, and any other protocol has its connection closed without a reply.
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            // The Authorization header and the client's address both go to checkIfAuthorized. When
            // it returns false the page is never built; a warning names the address and
            // createAuthPacket is sent instead.
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Stream");
                String content = CPanelBuilder.buildNavMenu("applications");
                // Both names come from the route parameters map and are null when absent. Here
                // they are only concatenated, escaped and passed to findStream.
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");
                IStreamPipeline stream = findStream(appName, streamName);
                // A missing application or stream still gets a 200 page with a not-found heading
                // rather than an error status, and the stream-specific menu is left out.
                if (stream == null) {
                    // The requested names are echoed through escapeHtml because they come from the
                    // request. A null name prints as the text null through string concatenation,
                    // e.g. "null/cam1".
                    content += "<h1>Stream \"" + escapeHtml(appName + "/" + streamName) + "\" has not been found</h1>";
                } else {
                    // The last argument marks which tab of the stream menu is current; each action
                    // passes its own key.
                    content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "info");
                    content += "<h1>" + escapeHtml(appName + " :: " + streamName) + "</h1>";
                    content += "<hr>";
                    // The source may be null, or a transport that is not an ISourcePipeline, so
                    // both of its cells below can fall back to a dash.
                    ITransportPipeline source = stream.getSource();
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Stream key</th>";
                    content += "<th>Original key</th>";
                    content += "<th>Type</th>";
                    content += "<th>State</th>";
                    content += "<th>Started</th>";
                    content += "<th>Viewers</th>";
                    content += "<th>Source</th>";
                    content += "<th>Source state</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + escapeHtml(stream.getStreamKey()) + "</td>";
                    content += "<td>" + escapeHtml(stream.getOriginalStreamKey()) + "</td>";
                    content += "<td>" + stream.getVideoStreamType() + "</td>";
                    content += "<td>" + stream.getState() + "</td>";
                    // The start time is read by the Date constructor as epoch milliseconds and
                    // rendered with Date.toString in the server's default time zone.
                    content += "<td>" + new Date(stream.getStartTime()) + "</td>";
                    content += "<td>" + stream.getViewersOnlineCount() + "</td>";
                    // instanceof is false for null, so a null source also yields a dash here
                    // without a separate null check.
                    content += "<td>" + (source instanceof ISourcePipeline ? ((ISourcePipeline) source).getSourceType() : "-") + "</td>";
                    content += "<td>" + (source != null ? source.getState() : "-") + "</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Video packets</th>";
                    content += "<th>Audio packets</th>";
                    content += "<th>Data packets</th>";
                    content += "<th>Current bandwidth</th>";
                    content += "<th>Average bandwidth</th>";
                    content += "<th>Total bytes</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + stream.getVideoPacketCount() + "</td>";
                    content += "<td>" + stream.getAudioPacketCount() + "</td>";
                    content += "<td>" + stream.getDataPacketCount() + "</td>";
                    // The bandwidth figures are printed raw, without units or formatting, exactly
                    // as the meter returns them.
                    content += "<td>" + stream.getBWMeter().getCurrentBandwidth() + "</td>";
                    content += "<td>" + stream.getBWMeter().getAverageBandwidth() + "</td>";
                    content += "<td>" + stream.getBWMeter().getTotalBytesReceived() + "</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";
                    // The section is skipped when the map is null or empty, so a stream without
                    // substreams shows no empty table.
                    if (stream.getSubStreamsMap() != null && !stream.getSubStreamsMap().isEmpty()) {
                        content += "<h2>Substreams</h2>";
                        content += "<table>";
                        content += "<tr>";
                        content += "<th>Stream key</th>";
                        content += "<th>State</th>";
                        content += "<th>Viewers</th>";
                        content += "</tr>";
                        for (SubVideoStream subStream : stream.getSubStreamsMap().values()) {
                            content += "<tr>";
                            // The key cell is a link built by streamLink from the parent stream's
                            // application and the substream, not escaped plain text.
                            content += "<td>" + streamLink(stream.getApplication(), subStream) + "</td>";
                            content += "<td>" + subStream.getState() + "</td>";
                            content += "<td>" + subStream.getViewersOnlineCount() + "</td>";
                            content += "</tr>";
                        }
                        content += "</table>";
                        content += "<br>";
                    }
                }
                // The closing rule is added whether or not the stream was found, so every page
                // ends the same way before the footer.
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                // The whole page is one concatenated string, sent with status 200 as text/html.
                send(socketConnection, HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML));
            } else {
                // Refused requests are logged at warn level with the client's address before the
                // authentication reply goes out.
                logger.warn("Unauthorized access: " + ipAddress);
                send(socketConnection, HTTPResponseBuilder.createAuthPacket());
            }
        } else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            // The reply on this branch is whatever CPBase.onWebSocket sends; this method only logs
            // before delegating.
            CPBase.onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * The addresses a player opens the stream at: one per RTMP virtual host.
     */
    public static void streamPreviewAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Stream Preview");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");
                IStreamPipeline stream = findStream(appName, streamName);
                if (stream == null) {
                    content += "<h1>Stream \"" + escapeHtml(appName + "/" + streamName) + "\" has not been found</h1>";
                } else {
                    content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "preview");
                    content += "<h1>" + escapeHtml(appName + " :: " + streamName) + "</h1>";
                    content += "<hr>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Protocol</th>";
                    content += "<th>Address</th>";
                    content += "</tr>";
                    // Every configured virtual host is visited, but only hosts whose protocol list
                    // contains RTMP produce a row. With no RTMP host the table holds just its
                    // header.
                    for (VHostSettings vHost : Config.getVHostSettings()) {
                        if (Arrays.asList(vHost.getProtocols()).contains(DataProtocol.RTMP)) {
                            content += "<tr>";
                            content += "<td>RTMP</td>";
                            // The scheme is rtmps when the host uses SSL and rtmp otherwise,
                            // followed by host, port, application name and stream key. For
                            // example, an SSL host on port 443 for application live and key cam1
                            // ends in :443/live/cam1. Both names come from the found stream, not
                            // from the request parameters.
                            content += "<td>" + escapeHtml((vHost.isSSL() ? "rtmps://" : "rtmp://") + vHost.getHost() + ":" + vHost.getPort() + "/" + stream.getApplication().getName() + "/" + stream.getStreamKey()) + "</td>";
                            content += "</tr>";
                        }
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
     * Metadata page: the video, audio and encoder fields of the stream's StreamMetaData, in three
     * tables.
     */
    public static void streamMetadataAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Stream Metadata");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");
                IStreamPipeline stream = findStream(appName, streamName);
                if (stream == null) {
                    content += "<h1>Stream \"" + escapeHtml(appName + "/" + streamName) + "\" has not been found</h1>";
                } else {
                    content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "metadata");
                    content += "<h1>" + escapeHtml(appName + " :: " + streamName) + "</h1>";
                    content += "<hr>";
                    StreamMetaData metaData = stream.getStreamMetaData();
                    // When the stream has no metadata object, a notice replaces all three tables.
                    if (metaData == null) {
                        content += "<p>No metadata has arrived yet</p>";
                    } else {
                        content += "<table>";
                        content += "<tr>";
                        content += "<th>Width</th>";
                        content += "<th>Height</th>";
                        content += "<th>Frame rate</th>";
                        content += "<th>Video codec</th>";
                        content += "<th>Video data rate</th>";
                        content += "</tr>";
                        content += "<tr>";
                        // Numeric and codec fields are written unescaped; only the two encoder
                        // strings further down pass through escapeHtml.
                        content += "<td>" + metaData.getWidth() + "</td>";
                        content += "<td>" + metaData.getHeight() + "</td>";
                        content += "<td>" + metaData.getFrameRate() + "</td>";
                        content += "<td>" + metaData.getVideoCodec() + "</td>";
                        content += "<td>" + metaData.getVideoDataRate() + "</td>";
                        content += "</tr>";
                        content += "</table>";
                        content += "<br>";
                        content += "<table>";
                        content += "<tr>";
                        content += "<th>Audio codec</th>";
                        content += "<th>Audio data rate</th>";
                        content += "<th>Sample rate</th>";
                        content += "<th>Sample size</th>";
                        content += "<th>Channels</th>";
                        content += "</tr>";
                        content += "<tr>";
                        content += "<td>" + metaData.getAudioCodec() + "</td>";
                        content += "<td>" + metaData.getAudioDataRate() + "</td>";
                        content += "<td>" + metaData.getAudioSampleRate() + "</td>";
                        content += "<td>" + metaData.getAudioSampleSize() + "</td>";
                        content += "<td>" + metaData.getAudioChannels() + "</td>";
                        content += "</tr>";
                        content += "</table>";
                        content += "<br>";
                        content += "<table>";
                        content += "<tr>";
                        content += "<th>Encoder</th>";
                        content += "<th>Original encoder</th>";
                        content += "</tr>";
                        content += "<tr>";
                        content += "<td>" + escapeHtml(metaData.getEncoderName()) + "</td>";
                        content += "<td>" + escapeHtml(metaData.getLegacyEncoder()) + "</td>";
                        content += "</tr>";
                        content += "</table>";
                        content += "<br>";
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
     * The stream's time span, then each audio packet's range from the stream's TimeChain.
     */
    public static void timeRangeAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Stream Time Range");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");
                IStreamPipeline stream = findStream(appName, streamName);
                if (stream == null) {
                    content += "<h1>Stream \"" + escapeHtml(appName + "/" + streamName) + "\" has not been found</h1>";
                } else {
                    content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "timerange");
                    content += "<h1>" + escapeHtml(appName + " :: " + streamName) + "</h1>";
                    content += "<hr>";
                    content += "<table>";
                    content += "<tr>";
                    content += "<th>Started</th>";
                    content += "<th>Duration (ms)</th>";
                    content += "<th>Last frame timestamp</th>";
                    content += "</tr>";
                    content += "<tr>";
                    content += "<td>" + new Date(stream.getStartTime()) + "</td>";
                    // The duration is wall-clock time since start, not media time. A stream
                    // started at 1000 ms when the clock reads 61000 ms shows 60000.
                    content += "<td>" + (System.currentTimeMillis() - stream.getStartTime()) + "</td>";
                    // A stream without a media cache shows a dash instead of the last frame
                    // timestamp.
                    content += "<td>" + (stream.getMediaCache() != null ? stream.getMediaCache().getLastFrameTimestamp() : "-") + "</td>";
                    content += "</tr>";
                    content += "</table>";
                    content += "<br>";
                    content += "<h2>Audio time chain</h2>";
                    // The markup returned by print is inserted as-is after the heading, without
                    // escapeHtml.
                    content += stream.getAudioTimeChain().print();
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
     * Connections page: every pipeline attached to the stream, listed through connectionTable with
     * no type filter.
     */
    public static void connectionsAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Stream Connections");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");
                IStreamPipeline stream = findStream(appName, streamName);
                if (stream == null) {
                    content += "<h1>Stream \"" + escapeHtml(appName + "/" + streamName) + "\" has not been found</h1>";
                } else {
                    content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "connections");
                    content += "<h1>" + escapeHtml(appName + " :: " + streamName) + "</h1>";
                    content += "<hr>";
                    // Passing null as the harness type turns off filtering in connectionTable.
                    content += connectionTable(stream, null);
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
     * With a "url" parameter (rtmp://host[:port]/app/stream), publishes the stream there through
     * an RTMPPushClient; without one, shows the form. Either way the stream's pushes follow.
     */
    public static void pushAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Stream Push");
                String content = CPanelBuilder.buildNavMenu("applications");
                String appName = parameters.get("appName");
                String streamName = parameters.get("streamName");
                IStreamPipeline stream = findStream(appName, streamName);
                if (stream == null) {
                    content += "<h1>Stream \"" + escapeHtml(appName + "/" + streamName) + "\" has not been found</h1>";
                } else {
                    content += CPanelBuilder.buildVideoStreamMenu(appName, streamName, "push");
                    content += "<h1>" + escapeHtml(appName + " :: " + streamName) + "</h1>";
                    content += "<hr>";
                    // The target is read from the URL address's query through getParameter, not
                    // from the route parameters map that holds the two names.
                    String url = getParameter(address, "url");
                    // splitRTMPURL is only called when url is present. A null result means the
                    // text could not be split into the three parts that create needs.
                    String[] target = url != null ? CPApplication.splitRTMPURL(url) : null;
                    // There are three outcomes, in this order: no url shows the form; an
                    // unparsable url shows an error; otherwise a push starts. The form submits
                    // with GET to the current page, adding url to the query, so the answer returns
                    // to this same action.
                    if (url == null) {
                        content += "<form method=\"get\">";
                        content += "<label>url <input type=\"text\" name=\"url\"></label><br>";
                        content += "<input type=\"submit\" value=\"Send\"></form>";
                    } else if (target == null) {
                        content += "<p>Incorrect RTMP URL: " + escapeHtml(url) + "</p>";
                    } else {
                        // The three parts go to create in the order splitRTMPURL returned them,
                        // together with the stream to publish. Nothing here checks for an existing
                        // push to the same address, so each request carrying url calls create
                        // again.
                        RTMPPushClient.create(target[0], target[1], target[2], stream);
                        // The confirmation echoes the requested url, escaped. It only reports that
                        // create was called, not that the remote server accepted the stream.
                        content += "<p>Pushing to " + escapeHtml(url) + "</p>";
                    }
                    // The push list follows on every outcome, including the form and the error
                    // message.
                    content += "<h2>Pushes</h2>";
                    content += connectionTable(stream, HarnessType.RTMP_PUSH);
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
     * The stream's viewers, or only those of the given harness type.
     */
    private static String connectionTable(IStreamPipeline stream, HarnessType harnessType) {
        // The table is built in a local string and returned for the caller to append: header row
        // first, then one row per matching pipeline.
        String content = "<table>";
        content += "<tr>";
        content += "<th>ID</th>";
        content += "<th>Type</th>";
        content += "<th>State</th>";
        content += "<th>Started</th>";
        content += "<th>Address</th>";
        content += "<th>Bytes</th>";
        content += "</tr>";
        // The iterator comes from getCopyOfConnectedViewers and is consumed once, in this loop.
        Iterator<ITransportPipeline> viewers = stream.getCopyOfConnectedViewers();
        while (viewers.hasNext()) {
            ITransportPipeline viewer = viewers.next();
            // Output pipelines are typed by their harness type, others by their pipeline type. The
            // variable is declared as Object because the two kinds of type differ.
            Object type = viewer instanceof IOutputPipeline ? ((IOutputPipeline) viewer).getHarnessType() : viewer.getPipelineType();
            // A null filter lists every viewer. Otherwise equals keeps only rows whose type is
            // that harness type, so a pipeline that is not an IOutputPipeline survives only if its
            // pipeline type equals it.
            if (harnessType == null || harnessType.equals(type)) {
                content += "<tr>";
                content += "<td>" + viewer.getID() + "</td>";
                content += "<td>" + type + "</td>";
                content += "<td>" + viewer.getState() + "</td>";
                content += "<td>" + new Date(viewer.getStartTime()) + "</td>";
                // A pipeline without a socket connection shows a dash for its address. The address
                // read from the connection is escaped before it goes into the page.
                content += "<td>" + (viewer.getSocketConnection() != null ? escapeHtml(viewer.getSocketConnection().getTrueSocketAddress()) : "-") + "</td>";
                // A pipeline without a bandwidth meter likewise shows a dash instead of a byte
                // count.
                content += "<td>" + (viewer.getBWMeter() != null ? viewer.getBWMeter().getTotalBytesReceived() : "-") + "</td>";
                content += "</tr>";
            }
        }
        content += "</table>";
        content += "<br>";
        return content;
    }

    /**
     * The stream named by "appName" and "streamName"; null when the application or the stream
     * does not exist.
     */
    private static IStreamPipeline findStream(String appName, String streamName) {
        // The application is looked up by name first; the stream key is searched only within that
        // application.
        IApplication application = ApplicationManager.get(appName);
        // A missing application and a missing stream both become null, and every caller turns null
        // into the same not-found heading.
        return application != null ? application.getStreamByStreamKey(streamName) : null;
    }
}
