/*
 * Drives an RTMP publish handshake from the socket callbacks. onOpen sends connect, and each reply
 * that reaches onMessage triggers the next command. After NetStream.Publish.Start, the connection
 * is handed to a playback harness, which feeds it from the stream pipeline. The fields isConnected
 * and harness are shared between callbacks and keep each step from running twice. onClose reads
 * harness to stop the output. The constructor parses the URI and configures the connection; the
 * static create then runs it on its own thread.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.client.AbstractRTMPSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pushes a stream to another RTMP server, the mirror of RTMPPullSource: a publishing client
 * (connect, releaseStream, FCPublish, createStream, publish) that, once the server answers
 * NetStream.Publish.Start, attaches an RTMPPlaybackHarness on its own connection to the stream as
 * an output of type RTMP_PUSH. The harness sends the metadata, the cached headers and frames, and
 * every packet on message stream 1, the ID servers give the first createStream.
 */
public class RTMPPushClient extends AbstractRTMPSocketClient {

    /**
     * Chunk stream used for connect, releaseStream, FCPublish and createStream; publish alone goes
     * on PUBLISH_CSID.
     */
    private static final int COMMAND_CSID = 3;
    private static final int PUBLISH_CSID = 8;

    private Logger logger;
    private IStreamPipeline stream;
    /**
     * Set on the first NetConnection.Connect.Success only, so a repeated connect result never
     * resends the three follow-up commands.
     */
    private volatile boolean isConnected = false;
    /**
     * Stays null until Publish.Start. While it is null, a Publish.Start attaches an output; once
     * set, later ones are ignored. onClose uses it to stop the output.
     */
    private volatile RTMPPlaybackHarness harness;

    public RTMPPushClient(String host, String applicationName, String streamName, IStreamPipeline stream) {
        logger = LogManager.getLogger(RTMPPushClient.class);
        logger.info("Creating new RTMP Push Client: \"" + stream.getStreamKey() + "\" to \"" + host + "/" + applicationName + "/" + streamName + "\"");
        this.stream = stream;
        try {
            // A malformed host only logs the URISyntaxException; the constructor still returns
            // normally.
            create(new URI(host), applicationName, streamName);
        } catch (URISyntaxException e) {
            logger.error("Error while creating new RTMP Push Client: \"" + host + "/" + applicationName + "/" + streamName + "\"", e);
        }
    }

    /**
     * Starts the client on its own thread, as RTMPPullSource.createWithNoAuth does; host is
     * rtmp://host[:port].
     */
    public static RTMPPushClient create(String host, String applicationName, String streamName, IStreamPipeline stream) {
        RTMPPushClient pushClient = new RTMPPushClient(host, applicationName, streamName, stream);
        // The client is a Runnable, and the thread starts only after the constructor has finished
        // configuring the URI and names.
        Thread clientThread = new Thread(pushClient);
        clientThread.setName("RTMPPush Client");
        clientThread.start();
        // Returns at once; the connection opens asynchronously and onOpen fires later on the
        // client thread.
        return pushClient;
    }

    @Override
    public void onOpen(IServerHandshake handshakedata) {
        // The connect command is sent with the remote host and port as seen by the socket. Its
        // _result is what the first branch of onMessage waits for.
        sendFrame(RTMPAuthFrameBuilder.createAMF0PushConnect(applicationName, getRemoteSocketAddress().getHostString(), getRemoteSocketAddress().getPort(), COMMAND_CSID, 0));
    }

    /**
     * connect's success asks for a stream; the createStream result (transaction 4) carries the ID
     * that publish uses; Publish.Start attaches the output. An error ends the push.
     */
    @Override
    public void onMessage(IRTMPFrame frame) {
        // Only AMF0 commands drive the handshake; every other frame type is ignored.
        if (!(frame instanceof RTMPCommandAMF0Frame))
            return;

        List<Object> command = ((RTMPCommandAMF0Frame) frame).getCommand();
        // A command list is laid out as name, transaction ID, command object, then info. Index 3
        // is the status object for onStatus and for connect's result, but a plain number (the new
        // stream ID) for createStream's result.
        Object info = command.size() > 3 ? command.get(3) : null;
        // code is read only from an Amf0Object; a non-String code would throw ClassCastException
        // here.
        String code = info instanceof Amf0Object ? (String) ((Amf0Object) info).get("code") : null;

        if (command.get(0).equals("_result") && !isConnected && "NetConnection.Connect.Success".equals(code)) {
            isConnected = true;
            sendFrame(RTMPAuthFrameBuilder.releasesStreamFrame(streamKey, COMMAND_CSID, 0));
            sendFrame(RTMPAuthFrameBuilder.fcPublishFrame(streamKey, COMMAND_CSID, 0));
            // The three commands go out back to back without waiting for replies; only
            // createStream's answer is acted on.
            sendFrame(RTMPAuthFrameBuilder.createStreamFrame(COMMAND_CSID, 0));
        } else if (command.get(0).equals("_result") && ((Number) command.get(1)).intValue() == 4 && info instanceof Number) {
            sendFrame(RTMPAuthFrameBuilder.publishFrame(streamKey, applicationName, PUBLISH_CSID, ((Number) info).intValue()));
        } else if (command.get(0).equals("onStatus") && "NetStream.Publish.Start".equals(code) && harness == null) {
            logger.info("Pushing \"" + stream.getStreamKey() + "\" as \"" + applicationName + "/" + streamKey + "\" has started");
            // The anonymous subclass changes only the reported type, so the stream lists this
            // output as RTMP_PUSH rather than as a player.
            harness = new RTMPPlaybackHarness(this, stream, stream.getApplication()) {
                @Override
                public HarnessType getHarnessType() {
                    return HarnessType.RTMP_PUSH;
                }
            };
            // From here on, the stream feeds the harness, which writes to this client's own
            // connection.
            stream.attachTarget(harness);
        } else if (command.get(0).equals("_error") || (info instanceof Amf0Object && "error".equals(((Amf0Object) info).get("level")))) {
            logger.warn("Push of \"" + stream.getStreamKey() + "\" to \"" + applicationName + "/" + streamKey + "\" has been refused: " + code);
            close();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.info("Push of \"" + stream.getStreamKey() + "\" to \"" + applicationName + "/" + streamKey + "\" has ended (remote: " + remote + ")");
        // A push that ends before Publish.Start has no harness to stop.
        if (harness != null)
            harness.shutdown();
    }

    @Override
    public void onError(Exception e) {
        // Only logs; the harness is not touched here.
        logger.error("Push of \"" + stream.getStreamKey() + "\" to \"" + applicationName + "/" + streamKey + "\" failed", e);
    }

    /**
     * Both listener methods are empty, so registering a handler has no effect.
     */
    @Override
    public void addEventListener(SocketEventType event, ISocketEventHandler handler) {
    }

    @Override
    public void dispatchEvent(SocketEventType event) {
    }
}
