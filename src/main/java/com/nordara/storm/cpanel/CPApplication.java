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
import java.util.Date;
import java.util.HashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import static com.nordara.storm.cpanel.builder.CPanelBuilder.escapeHtml;

/**
 * Control-panel pages for the applications and their streams: a summary, the list, one
 * application's info, settings and streams, and the forms that create a stream or pull one from
 * another RTMP server. Route parameters come in the HashMap ("appName"), form fields through the
 * URLAddress.
 */
public class CPApplication extends AbstractController implements ITrafficController {

    public static void appsInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Applications", () -> {
            IApplication[] applications = ApplicationManager.getAsArray();
            int streams = 0, viewers = 0;
            long bandwidth = 0;
            for (IApplication application : applications) {
                streams += application.getStreamCount();
                viewers += application.getViewerConnectionCount();
                bandwidth += application.getTotalBandwidth();
            }
            return CPanelBuilder.buildAppMenu("info") + "<h1>Applications</h1><hr>"
                    + table(new String[]{"Applications", "Created applications", "Streams", "Viewers", "Bandwidth"},
                            new Object[]{applications.length, ApplicationManager.getTotalApplicationsCreated(), streams, viewers, bandwidth});
        });
    }

    public static void appListAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Application List", () ->
                CPanelBuilder.buildAppMenu("list") + "<h1>Application List</h1><hr>" + appTable(ApplicationManager.getAsArray()));
    }

    public static void appInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Application", () -> appPage(parameters, "Application", application -> appTable(application)));
    }

    public static void appSettingsAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Application Settings", () -> appPage(parameters, "Settings", application -> {
            RTMPControllerSettings rtmp = application.getRTMPControllerSettings();
            return "<h2>RTMP Controller</h2>"
                    + table(new String[]{"Allow publish", "Allow overwrite", "Allow playback", "Keep client streams alive", "Playback auth required", "Authorization"},
                            new Object[]{rtmp.getIfAllowStreamPublish(), rtmp.getIfAllowStreamOverwrite(), rtmp.getIfAllowClientPlayback(), rtmp.getIfKeepClientStreamsAlive(), rtmp.getIfPlaybackAuthRequired(), rtmp.getAuthSettings().getIfEnabled() + " (" + rtmp.getAuthSettings().getType() + ")"})
                    + "<h2>Secure Stream</h2>"
                    + table(new String[]{"Enabled", "Check viewer IP", "Token lifespan"},
                            new Object[]{application.getSecuritySettings().isEnabled(), application.getSecuritySettings().isCheckViewerIP(), application.getSecuritySettings().getTokenLifespan()})
                    + "<h2>Live Transcoding</h2>"
                    + table(new String[]{"Enabled", "Presets"},
                            new Object[]{application.getLiveTranscoderSettings().isEnabled(), escapeHtml(application.getLiveTranscoderSettings().getEnabledPresets())})
                    + "<h2>MP4 Muxer</h2>"
                    + table(new String[]{"Variable FPS", "Key frame compensation"},
                            new Object[]{application.getMP4MuxerSettings().getIfVariableFPS(), application.getMP4MuxerSettings().getIfKeyFrameCompensation()})
                    + "<h2>DVR</h2>"
                    + table(new String[]{"Enabled", "Cache size"},
                            new Object[]{application.getDvrSettings().isEnabled(), application.getDvrSettings().getCacheSize()})
                    + "<h2>Recording</h2>"
                    + table(new String[]{"Enabled", "Save path", "Cache size", "Max storage size", "Remove old files"},
                            new Object[]{application.getRecordingSettings().isEnabled(), escapeHtml(application.getRecordingSettings().getRecordPath()), application.getRecordingSettings().getCacheSize(), application.getRecordingSettings().getMaxStorageSize(), application.getRecordingSettings().getIfRemoveOldFiles()});
        }));
    }

    public static void appStreamListAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Stream List", () -> appPage(parameters, "Streams", application -> {
            Object[][] rows = application.getStreamList().stream().map(stream -> new Object[]{
                    streamLink(application, stream), stream.getVideoStreamType(), stream.getState(),
                    stream.getSource() instanceof ISourcePipeline ? ((ISourcePipeline) stream.getSource()).getSourceType() : "-",
                    stream.getViewersOnlineCount(), new Date(stream.getStartTime()), stream.getBWMeter().getCurrentBandwidth()}).toArray(Object[][]::new);
            return table(new String[]{"Stream key", "Type", "State", "Source", "Viewers", "Started", "Bandwidth"}, rows);
        }));
    }

    /**
     * With a "streamKey" parameter, creates a stream under that key which stays when its publisher
     * leaves (as createStreamByStreamKey does, an existing stream of that key is replaced). Without
     * one, shows the form.
     */
    public static void appCreateStreamAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Create Stream", () -> appPage(parameters, "Create Stream", application -> {
            String streamKey = getParameter(address, "streamKey");
            if (streamKey == null)
                return form("streamKey");
            IStreamPipeline stream = application.createStreamByStreamKey(streamKey, false);
            return stream == null ? "<p>Stream \"" + escapeHtml(streamKey) + "\" could not be created</p>"
                    : "<p>Stream " + streamLink(application, stream) + " has been created</p>";
        }));
    }

    /**
     * With a "url" parameter (rtmp://host[:port]/app/stream), pulls that stream into the
     * application under "streamKey" (the remote name by default), with a "token", with "username"
     * and "password", or with no authorization. Without one, shows the form.
     */
    public static void appCreatePullStreamAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Pull Stream", () -> appPage(parameters, "Pull Stream", application -> {
            String url = getParameter(address, "url");
            if (url == null)
                return form("url", "streamKey", "token", "username", "password");
            String[] target = splitRTMPURL(url);
            if (target == null)
                return "<p>Incorrect RTMP URL: " + escapeHtml(url) + "</p>";
            String streamKey = getParameter(address, "streamKey") != null ? getParameter(address, "streamKey") : target[2];
            IStreamPipeline stream = application.createStreamByStreamKey(streamKey);
            if (stream == null)
                return "<p>Stream \"" + escapeHtml(streamKey) + "\" could not be created</p>";
            if (getParameter(address, "token") != null)
                RTMPPullSource.createWithToken(target[0], target[1], target[2], getParameter(address, "token"), stream);
            else if (getParameter(address, "username") != null)
                RTMPPullSource.createWithCredentials(target[0], target[1], target[2], getParameter(address, "username"), getParameter(address, "password"), stream);
            else
                RTMPPullSource.createWithNoAuth(target[0], target[1], target[2], stream);
            return "<p>Pulling " + escapeHtml(url) + " into " + streamLink(application, stream) + "</p>";
        }));
    }

    /**
     * Splits rtmp://host:port/app/stream into {"rtmp://host:port", "app", "stream"}; null when the
     * URL has no application and stream.
     */
    static String[] splitRTMPURL(String url) {
        try {
            URI uri = new URI(url);
            String[] path = uri.getPath() == null ? new String[0] : uri.getPath().replaceFirst("^/", "").split("/", 2);
            if (uri.getScheme() == null || uri.getAuthority() == null || path.length < 2 || path[0].isEmpty() || path[1].isEmpty())
                return null;
            return new String[]{uri.getScheme() + "://" + uri.getAuthority(), path[0], path[1]};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The pattern of every control-panel action: an authorized HTTP request gets the header, the
     * "applications" navigation, the page and the footer; an unauthorized one the auth reply;
     * WebSockets the JSON error; any other protocol is closed. The page is built only once the
     * request is authorized, so an action's work runs only then.
     */
    static void sendPage(ISocketConnection socketConnection, String title, Supplier<String> page) {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: " + title);
                String content = CPanelBuilder.buildNavMenu("applications") + page.get() + "<br><hr>";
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
     * The application named by the "appName" parameter, with its heading and links, or a line
     * saying that no such application exists.
     */
    static String appPage(HashMap<String, String> parameters, String heading, Function<IApplication, String> page) {
        String appName = parameters.get("appName");
        IApplication application = ApplicationManager.get(appName);
        if (application == null)
            return "<h1>Application \"" + escapeHtml(appName) + "\" has not been found</h1>";
        String link = "/cpanel/applications/" + escapeHtml(appName);
        return "<ul><li>Application:</li> <li><a href=\"" + link + "\">[Info]</a></li> <li><a href=\"" + link + "/settings\">[Settings]</a></li>"
                + " <li><a href=\"" + link + "/stream-list\">[Streams]</a></li> <li><a href=\"" + link + "/create-stream\">[Create stream]</a></li>"
                + " <li><a href=\"" + link + "/pull-stream\">[Pull stream]</a></li></ul><hr>"
                + "<h1>" + escapeHtml(appName) + " :: " + heading + "</h1><hr>" + page.apply(application);
    }

    private static String appTable(IApplication... applications) {
        Object[][] rows = new Object[applications.length][];
        for (int i = 0; i < applications.length; i++)
            rows[i] = new Object[]{"<a href=\"/cpanel/applications/" + escapeHtml(applications[i].getName()) + "\">" + escapeHtml(applications[i].getName()) + "</a>",
                    applications[i].getApplicationType(), new Date(applications[i].getStartDate()), applications[i].getStreamCount(),
                    applications[i].getCreatedStreamsCount(), applications[i].getViewerConnectionCount(), applications[i].getTotalBandwidth()};
        return table(new String[]{"Name", "Type", "Started", "Streams", "Created streams", "Viewers", "Bandwidth"}, rows);
    }

    static String streamLink(IApplication application, IStreamPipeline stream) {
        return "<a href=\"/cpanel/applications/" + escapeHtml(application.getName()) + "/streams/" + escapeHtml(stream.getStreamKey()) + "\">" + escapeHtml(stream.getStreamKey()) + "</a>";
    }

    /**
     * One table: a header row, then a row per array. Cells are written as given, so text that
     * comes from outside must be escaped by the caller.
     */
    static String table(String[] headers, Object[]... rows) {
        StringBuilder output = new StringBuilder("<table><tr>");
        for (String header : headers)
            output.append("<th>").append(header).append("</th>");
        output.append("</tr>");
        for (Object[] row : rows) {
            output.append("<tr>");
            for (Object cell : row)
                output.append("<td>").append(cell).append("</td>");
            output.append("</tr>");
        }
        return output.append("</table><br>").toString();
    }

    /**
     * A GET form with one text field per name, sent back to the same page.
     */
    static String form(String... fields) {
        StringBuilder output = new StringBuilder("<form method=\"get\">");
        for (String field : fields)
            output.append("<label>").append(field).append(" <input type=\"text\" name=\"").append(field).append("\"></label><br>");
        return output.append("<input type=\"submit\" value=\"Send\"></form>").toString();
    }

    /**
     * The decoded value of a query parameter; null when it is absent or empty.
     */
    static String getParameter(URLAddress address, String name) {
        URLParameter parameter = address.hasParameters() ? address.getParameters().get(name) : null;
        if (parameter == null || parameter.getRAWValue() == null || parameter.getRAWValue().isEmpty())
            return null;
        return parameter.getDecodedValue();
    }
}
