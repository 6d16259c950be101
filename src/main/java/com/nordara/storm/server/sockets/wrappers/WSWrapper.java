/*
 * Bridges one WebSocket player connection to the streaming pipeline. The constructor attaches
 * itself to the connection and sends the handshake. Incoming frames are parsed in onSocketMessage
 * and dispatched to authorize, play, pause or resume. play either attaches a published stream to a
 * fresh harness, or leaves that harness waiting, and onSubscriptionUpdate later calls play again
 * for the same key. Every outgoing packet goes through onPacketizerMessage under writeLock, and
 * shutdown sets isRemoved, which blocks later writes and updates, before stopping the harness.
 */
package com.nordara.storm.server.sockets.wrappers;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.storm.Main;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.sockets.StormPackets;
import com.nordara.storm.server.threads.HarnessWriter;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.notification.StreamStatusUpdateNotification;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.buffer.WSWriterBuffer;
import com.nordara.storm.streaming.pipeline.harness.HLSControlHarness;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Speaks to a web player over a WebSocket. Packets are JSON {"packetID": <StormPackets name>,
 * "data": {...}}: the server greets with serverHandshake, authorizeWithApp picks the application,
 * playRequestPacket a stream. Playback runs through an HLSControlHarness, whose linking path the
 * player then fetches over HTTP; a stream that is not published yet is waited for on the
 * application's awaiting list.
 */
public class WSWrapper implements ISocketWrapper {

    private ISocketConnection socketConnection;
    private IApplication application;

    /**
     * The harness, its writer and the JSON buffer are replaced together on every play request.
     */
    private HLSControlHarness harness;
    private HarnessWriter harnessWriter;
    private WSWriterBuffer writerBuffer;

    /**
     * Key of the stream this player waits for, null while it waits for none.
     */
    private volatile String awaitedStreamKey;
    private volatile boolean isRemoved = false;

    private final Lock lock = new ReentrantLock();
    private final Object writeLock = new Object();
    private Logger logger = LogManager.getLogger(WSWrapper.class);

    public WSWrapper(ISocketConnection socketConnection) {
        // The socketConnection field is assigned only in onWrapperAttach, and the next lines read
        // that field, so they depend on this attach having set it.
        socketConnection.attachSocketWrapper(this);
        // Must run before the handshake below, since onPacketizerMessage writes through
        // writerBuffer.
        createHarness();
        logger.info("WSWrapper has been wrapped around: " + socketConnection.getTrueSocketAddress());

        onPacketizerMessage(createPacket(StormPackets.SERVER_HANDSHAKE_PACKET, new JSONObject()
                .put("serverVersion", Main.SERVER_VERSION)
                .put("protocolVersion", Main.PLAYER_PROTOCOL_VERSION)));
    }

    private void createHarness() {
        harness = new HLSControlHarness(this);
        harnessWriter = new HarnessWriter(harness);
        writerBuffer = new WSWriterBuffer(harness);
    }

    private static JSONObject createPacket(String packetID, JSONObject data) {
        return new JSONObject().put("packetID", packetID).put("data", data);
    }

    /******************************************************************************************************************/
    /*                   PLAYER PACKETS                                                                               */
    /******************************************************************************************************************/

    @Override
    public void onSocketMessage(IFramedata frame) {
        // The payload is decoded as UTF-8 and parsed. Malformed JSON or a missing packetID makes
        // org.json throw a JSONException out of this method.
        JSONObject packet = new JSONObject(StandardCharsets.UTF_8.decode(frame.getPayloadData()).toString());
        String packetID = packet.getString("packetID");
        // A missing data object becomes empty, so the optString calls below fall back to their
        // defaults, for example a null token.
        JSONObject data = packet.optJSONObject("data", new JSONObject());

        // Pause and resume only reach the harness when it has a source; otherwise they fall
        // through to the warning branch.
        if (packetID.equals(StormPackets.CLIENT_HANDSHAKE_PACKET))
            authorize(ApplicationManager.get(data.optString("applicationName")), data.optString("token", null));
        else if (packetID.equals(StormPackets.PLAY_REQUEST_PACKET))
            play(data.optString("streamKey"));
        else if (packetID.equals(StormPackets.PAUSE_REQUEST_PACKET) && harness.getSource() != null)
            harness.pause();
        else if (packetID.equals(StormPackets.RESUME_REQUEST_PACKET) && harness.getSource() != null)
            harness.play();
        else
            logger.warn("Unknown packet from player: " + packetID);
    }

    /**
     * Takes the application when its token check passes; a null application fails.
     */
    public synchronized boolean authorize(IApplication application, String token) {
        // A failed check also clears any application held from an earlier success, so later play
        // requests are refused.
        boolean isAuthorized = application != null && application.isTokenValid(token, socketConnection.getTrueSocketAddress());
        this.application = isAuthorized ? application : null;

        onPacketizerMessage(createPacket(StormPackets.AUTH_RESULT_PACKET, new JSONObject()
                .put("status", isAuthorized ? "success" : "failed")));
        return isAuthorized;
    }

    /**
     * A published stream gets a fresh harness, which sends the linking path. Any other stream key
     * is waited for: the harness joins the application's awaiting list, which hears every stream's
     * state changes.
     */
    public synchronized void play(String streamKey) {
        // Without a successful authorize, the player gets a failed result and the current harness
        // is left untouched.
        if (application == null) {
            onPacketizerMessage(createPacket(StormPackets.PLAY_RESULT_PACKET, new JSONObject()
                    .put("status", "failed").put("reason", "notAuthorized")));
            return;
        }

        // The old harness leaves the awaiting list and stops before it is replaced, so only the
        // newest harness hears state changes.
        stopHarness();
        createHarness();

        IStreamPipeline stream = application.getStreamByStreamKey(streamKey);
        // The success result is sent before attachSource, so the player receives it before
        // anything the harness sends once attached.
        if (stream != null && stream.getState().equals(PipelineState.PUBLISHED)) {
            awaitedStreamKey = null;
            onPacketizerMessage(createPacket(StormPackets.PLAY_RESULT_PACKET, new JSONObject()
                    .put("status", "success").put("streamKey", streamKey)));
            harness.attachSource(stream);
        } else {
            // Covers both unknown keys and known streams that are not published yet. An unknown
            // key is reported with the NOT_FOUND state.
            awaitedStreamKey = streamKey;
            application.addToAwaitingList(harness);
            onPacketizerMessage(createPacket(StormPackets.SUBSCRIPTION_RESULT_PACKET, new JSONObject()
                    .put("streamKey", streamKey).put("state", stream != null ? stream.getState() : PipelineState.NOT_FOUND)));
        }
    }

    /**
     * Reached through the harness from the awaiting list. The player is told each state of the
     * awaited stream and starts playing once it is published.
     */
    public void onSubscriptionUpdate(INotification notification) {
        // Every notification delivered here must be a StreamStatusUpdateNotification; any other
        // type throws a ClassCastException.
        StreamStatusUpdateNotification update = (StreamStatusUpdateNotification) notification;
        // The volatile field is read once, so the filter and the packet below use the same key
        // even if play changes it meanwhile.
        String streamKey = awaitedStreamKey;
        if (isRemoved || streamKey == null || !streamKey.equals(update.getStream().getStreamKey()))
            return;

        onPacketizerMessage(createPacket(StormPackets.SUBSCRIPTION_UPDATE_PACKET, new JSONObject()
                .put("streamKey", streamKey).put("state", update.getStreamState())));

        // Calling play again replaces the harness that delivered this update and clears
        // awaitedStreamKey, so later updates for this key are ignored.
        if (update.getStreamState().equals(PipelineState.PUBLISHED))
            play(streamKey);
    }

    private void stopHarness() {
        // The waiting-list removal is skipped while no application is held; the harness and its
        // writer are stopped either way.
        if (application != null)
            application.removeFromWaitingList(harness);
        harness.shutdown();
        harnessWriter.shutdown();
    }

    /******************************************************************************************************************/
    /*                   HARNESS CALLBACKS                                                                            */
    /******************************************************************************************************************/

    /**
     * JSON goes out through the writer buffer as text frames, in the order it was handed in.
     */
    public void onPacketizerMessage(JSONObject packet) {
        // One lock orders packets from the player thread and from harness callbacks. Each call
        // drains every frame the buffer has ready.
        synchronized (writeLock) {
            // After shutdown, or once the connection is closing, packets are dropped silently.
            if (isRemoved || socketConnection.isClosing() || socketConnection.isClosed())
                return;
            writerBuffer.add(packet);
            ByteBuffer frame;
            while ((frame = writerBuffer.pool()) != null)
                socketConnection.write(frame);
        }
    }

    /**
     * Runs the harness's writer on the worker pool, as AbstractVideoStream runs its redistributor:
     * at most one run is queued at a time.
     */
    public void wakeWriter() {
        // A local copy, so a concurrent play that replaces the field cannot make the check and the
        // execute target different writers.
        HarnessWriter harnessWriter = this.harnessWriter;
        // A caller that loses the tryLock returns at once instead of waiting. setRunning is called
        // before execute, so callers after it see a run already pending.
        if (lock.tryLock()) {
            try {
                if (harnessWriter.isRunning())
                    return;
                harnessWriter.setRunning();
                ThreadPoolManager.getWorkerThreads().execute(harnessWriter);
            } finally {
                lock.unlock();
            }
        }
    }

    public void onSourceStateChange(PipelineState newState) {
        logger.info("Source state for player " + socketConnection.getTrueSocketAddress() + ": " + newState);
    }

    /******************************************************************************************************************/
    /*                   SOCKET EVENTS                                                                                */
    /******************************************************************************************************************/

    @Override
    public ISocketConnection getSocketConnection() {
        return socketConnection;
    }

    @Override
    public void onWrapperAttach(ISocketConnection connection) {
        this.socketConnection = connection;
    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        logger.info("Socket closed for WSWrapper: " + socketConnection.getTrueSocketAddress());
        // Close and error both end in shutdown, which the isRemoved check makes a no-op after the
        // first call.
        shutdown();
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {

    }

    @Override
    public void onSocketError(Exception e) {
        logger.info("Socket closed due to error for WSWrapper: ", e);
        shutdown();
    }

    /**
     * Synchronized like play and authorize, so teardown cannot interleave with a harness being
     * replaced.
     */
    public synchronized void shutdown() {
        if (isRemoved)
            return;
        // Set before stopHarness, so packets and subscription updates arriving during teardown are
        // ignored.
        isRemoved = true;
        stopHarness();
    }
}
