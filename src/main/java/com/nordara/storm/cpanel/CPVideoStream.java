package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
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
import com.nordara.urlrouter.URLAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Function;

import static com.nordara.storm.cpanel.CPApplication.getParameter;
import static com.nordara.storm.cpanel.CPApplication.sendPage;
import static com.nordara.storm.cpanel.CPApplication.streamLink;
import static com.nordara.storm.cpanel.CPApplication.table;
import static com.nordara.storm.cpanel.builder.CPanelBuilder.escapeHtml;

/**
 * Control-panel pages for one stream ("appName", "streamName"): its info, playback addresses,
 * metadata, audio time range, connections, and a form that pushes it to another RTMP server.
 */
public class CPVideoStream extends AbstractController implements ITrafficController {

    public static void streamInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Stream", () -> streamPage(parameters, "info", stream -> {
            ITransportPipeline source = stream.getSource();
            String output = table(new String[]{"Stream key", "Original key", "Type", "State", "Started", "Viewers", "Source", "Source state"},
                    new Object[]{escapeHtml(stream.getStreamKey()), escapeHtml(stream.getOriginalStreamKey()), stream.getVideoStreamType(), stream.getState(), new Date(stream.getStartTime()), stream.getViewersOnlineCount(),
                            source instanceof ISourcePipeline ? ((ISourcePipeline) source).getSourceType() : "-", source != null ? source.getState() : "-"})
                    + table(new String[]{"Video packets", "Audio packets", "Data packets", "Current bandwidth", "Average bandwidth", "Total bytes"},
                    new Object[]{stream.getVideoPacketCount(), stream.getAudioPacketCount(), stream.getDataPacketCount(), stream.getBWMeter().getCurrentBandwidth(), stream.getBWMeter().getAverageBandwidth(), stream.getBWMeter().getTotalBytesReceived()});
            if (stream.getSubStreamsMap() == null || stream.getSubStreamsMap().isEmpty())
                return output;
            return output + "<h2>Substreams</h2>" + table(new String[]{"Stream key", "State", "Viewers"}, stream.getSubStreamsMap().values().stream()
                    .map(subStream -> new Object[]{streamLink(stream.getApplication(), subStream), subStream.getState(), subStream.getViewersOnlineCount()}).toArray(Object[][]::new));
        }));
    }

    /**
     * The addresses a player opens the stream at: one per RTMP virtual host.
     */
    public static void streamPreviewAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Stream Preview", () -> streamPage(parameters, "preview", stream -> {
            ArrayList<Object[]> rows = new ArrayList<>();
            for (VHostSettings vHost : Config.getVHostSettings())
                if (Arrays.asList(vHost.getProtocols()).contains(DataProtocol.RTMP))
                    rows.add(new Object[]{"RTMP", escapeHtml((vHost.isSSL() ? "rtmps://" : "rtmp://") + vHost.getHost() + ":" + vHost.getPort() + "/" + stream.getApplication().getName() + "/" + stream.getStreamKey())});
            return table(new String[]{"Protocol", "Address"}, rows.toArray(new Object[0][]));
        }));
    }

    public static void streamMetadataAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Stream Metadata", () -> streamPage(parameters, "metadata", stream -> {
            StreamMetaData metaData = stream.getStreamMetaData();
            if (metaData == null)
                return "<p>No metadata has arrived yet</p>";
            return table(new String[]{"Width", "Height", "Frame rate", "Video codec", "Video data rate"},
                    new Object[]{metaData.getWidth(), metaData.getHeight(), metaData.getFrameRate(), metaData.getVideoCodec(), metaData.getVideoDataRate()})
                    + table(new String[]{"Audio codec", "Audio data rate", "Sample rate", "Sample size", "Channels"},
                    new Object[]{metaData.getAudioCodec(), metaData.getAudioDataRate(), metaData.getAudioSampleRate(), metaData.getAudioSampleSize(), metaData.getAudioChannels()})
                    + table(new String[]{"Encoder", "Original encoder"}, new Object[]{escapeHtml(metaData.getEncoderName()), escapeHtml(metaData.getLegacyEncoder())});
        }));
    }

    /**
     * The stream's time span, then each audio packet's range from the stream's TimeChain.
     */
    public static void timeRangeAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Stream Time Range", () -> streamPage(parameters, "timerange", stream ->
                table(new String[]{"Started", "Duration (ms)", "Last frame timestamp"},
                        new Object[]{new Date(stream.getStartTime()), System.currentTimeMillis() - stream.getStartTime(), stream.getMediaCache() != null ? stream.getMediaCache().getLastFrameTimestamp() : "-"})
                        + "<h2>Audio time chain</h2>" + stream.getAudioTimeChain().print()));
    }

    public static void connectionsAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Stream Connections", () -> streamPage(parameters, "connections", stream -> connectionTable(stream, null)));
    }

    /**
     * With a "url" parameter (rtmp://host[:port]/app/stream), publishes the stream there through
     * an RTMPPushClient; without one, shows the form. Either way the stream's pushes follow.
     */
    public static void pushAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        sendPage(socketConnection, "Stream Push", () -> streamPage(parameters, "push", stream -> {
            String url = getParameter(address, "url");
            String[] target = url != null ? CPApplication.splitRTMPURL(url) : null;
            String output;
            if (url == null)
                output = CPApplication.form("url");
            else if (target == null)
                output = "<p>Incorrect RTMP URL: " + escapeHtml(url) + "</p>";
            else {
                RTMPPushClient.create(target[0], target[1], target[2], stream);
                output = "<p>Pushing to " + escapeHtml(url) + "</p>";
            }
            return output + "<h2>Pushes</h2>" + connectionTable(stream, HarnessType.RTMP_PUSH);
        }));
    }

    /**
     * The stream's viewers, or only those of the given harness type.
     */
    private static String connectionTable(IStreamPipeline stream, HarnessType harnessType) {
        ArrayList<Object[]> rows = new ArrayList<>();
        Iterator<ITransportPipeline> viewers = stream.getCopyOfConnectedViewers();
        while (viewers.hasNext()) {
            ITransportPipeline viewer = viewers.next();
            Object type = viewer instanceof IOutputPipeline ? ((IOutputPipeline) viewer).getHarnessType() : viewer.getPipelineType();
            if (harnessType == null || harnessType.equals(type))
                rows.add(new Object[]{viewer.getID(), type, viewer.getState(), new Date(viewer.getStartTime()),
                        viewer.getSocketConnection() != null ? escapeHtml(viewer.getSocketConnection().getTrueSocketAddress()) : "-",
                        viewer.getBWMeter() != null ? viewer.getBWMeter().getTotalBytesReceived() : "-"});
        }
        return table(new String[]{"ID", "Type", "State", "Started", "Address", "Bytes"}, rows.toArray(new Object[0][]));
    }

    /**
     * The stream named by "appName" and "streamName", with its menu, or a line saying that it does
     * not exist.
     */
    private static String streamPage(HashMap<String, String> parameters, String selected, Function<IStreamPipeline, String> page) {
        String appName = parameters.get("appName"), streamName = parameters.get("streamName");
        IApplication application = ApplicationManager.get(appName);
        IStreamPipeline stream = application != null ? application.getStreamByStreamKey(streamName) : null;
        if (stream == null)
            return "<h1>Stream \"" + escapeHtml(appName + "/" + streamName) + "\" has not been found</h1>";
        return CPanelBuilder.buildVideoStreamMenu(appName, streamName, selected) + "<h1>" + escapeHtml(appName + " :: " + streamName) + "</h1><hr>" + page.apply(stream);
    }
}
