/*
 * Pulls a live stream from a remote RTMP server and feeds it into a stream pipeline as that
 * pipeline's source. A factory method builds the client, which attaches itself to the given
 * pipeline and prepares the socket, then runs it on a new thread. Once the socket opens, onOpen
 * sends connect; a successful _result triggers createStream, the next _result triggers play, and
 * status and metadata messages move the volatile state toward PUBLISHED. Audio and video frames
 * are wrapped as FLV packets and passed to the target pipeline, which is also told of the
 * published, not-found, closed and error states. onClose, onError and shutdown all end in delete,
 * whose isRemoved guard makes repeated calls return early.
 */
package com.nordara.storm.streaming.pipeline.source;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.client.AbstractRTMPSocketClient;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAudioFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPDataAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPVideoFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.util.ByteBufferUtils;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPClientFrameBuilder;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.containers.flv.FLVAudioPacket;
import com.nordara.storm.streaming.containers.flv.FLVVideoPacket;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.ISourcePipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Impementation of RTMP client sockets <br>
 * Creates a pull connection to an external RTMP server. Process required RTMP calls to open <br>
 * a data stream and forward it to StreamPipeline
 */
public class RTMPPullSource extends AbstractRTMPSocketClient implements ISourcePipeline
{
    private int id;
    private Logger logger;  
    /**
     * Volatile because it is written by the message handlers on the client thread and can be read
     * through getState from other threads.
     */
    private volatile PipelineState state = PipelineState.NOT_CONNECTED;
    private SourceType sourceType = SourceType.RTMP_CLIENT;
    private BandwidthMeter bwMeter;
    /**
     * Receives packets, metadata and state changes; it starts as the pipeline returned by
     * attachSource, can be swapped by attachTarget or detachTarget, and is set to null by delete.
     */
    private ITransportPipeline target;
    /**
     * Decides in onOpen what query string is appended to the application name sent in connect.
     */
    private AuthData authData;   
    
    /**
     * Audio and video counters count only valid packets, and each is also the ID given to the next
     * packet of its kind, so an audio packet arriving after three valid ones gets ID 3. The data
     * counter counts AMF0 data, AMF0 command and user control frames.
     */
    private int audioPacketCount = 0;
    private int videoPacketCount = 0; 
    private int dataPacketCount = 0;
   
    /**
     * isRemoving is set as soon as any teardown path starts and makes onMessage drop frames and
     * shutdown return early; isRemoved is set at the end of delete so it runs only once.
     */
    volatile boolean isRemoving = false;
    volatile boolean isRemoved = false;
    volatile boolean isClosed = false;

    private long startTime  = 0;

    /**
     * Runs on the caller's thread before the client thread is started, so the pipeline attachment
     * and meter creation happen before any socket callback.
     */
    public RTMPPullSource(String host, String applicationName, String streamName, AuthData authData, ITransportPipeline streamPipeline)
    {
        /**
         * Creates a new Client connection
         *
         */
        logger = LogManager.getLogger(RTMPPullSource.class);
        logger.info("Creating new RTMP Pull Client: \"" + host + "/" + applicationName + "/" + streamName + "\" (Auth-method: " + authData.getAuthMethod() + ")");
        this.authData = authData;
        
        state = PipelineState.INITIALIZED;    
        startTime = System.currentTimeMillis();

        // Registers with the pipeline before the socket is created, so the pipeline knows this
        // source even if the URI below cannot be parsed.
        target =  streamPipeline.attachSource(this);
        bwMeter = new BandwidthMeter();
        try
        {
            // An invalid host URI is only logged; the instance then stays INITIALIZED while still
            // attached to the pipeline.
            create(new URI(host), applicationName, streamName);
        }
        catch (URISyntaxException e)
        {
            logger.error("Error while creating new RTMP Pull Client: \"" + host + "/" + applicationName + "/" + streamName + "\"", e);
        }
    }

    @Override
    public void onOpen(IServerHandshake handshakedata)
    {
        state = PipelineState.CONNECTING;

        // Create connect frame
        String modApplicationName = applicationName;
        
        // For example, application "live" with token "abc" becomes "live?token=abc", and
        // credentials u and p become "live?username=u&password=p"; other methods send the plain
        // name.
        if (authData != null)
        {
            switch(authData.getAuthMethod())
            {
                case TOKEN:
                    modApplicationName += "?token=" + authData.getToken();
                    break;
                case CREDENTIALS:
                    modApplicationName += "?username=" + authData.getUsername() + "&password=" + authData.getPassword();
                    break;
                default:
                    break;
            }
        }
        
        // Reads the remote address and port from the open socket, which is why the connect frame
        // is built here rather than in the constructor.
        IRTMPFrame connectFrame = RTMPAuthFrameBuilder.createAMF0Connect(modApplicationName, this.getRemoteSocketAddress().getHostString(), this.getRemoteSocketAddress().getPort(), 3, 0);
        sendFrame(connectFrame);
    }

    @Override
    public void onClose(int code, String reason, boolean remote)
    {     
        System.out.println("onClose");
        // Set before anything else so frames processed after this point are dropped and a later
        // shutdown does nothing.
        this.isRemoving = true;
        logger.info("Socket closed: \"" + streamKey + "\" (remote: " + remote + ")");

        this.state = PipelineState.CLOSED;
        if (target != null)
            target.onSourceStateChange(PipelineState.CLOSED);
 
        this.delete();
    }

    @Override
    public void onMessage(IRTMPFrame frame)
    {
        // Once teardown has started frames are ignored; otherwise each frame's payload capacity is
        // counted by the bandwidth meter, including frame types the switch below ignores.
        if (this.isRemoved || this.isRemoving)
            return;
        
        // Notify BWMeter for receive bytes
        bwMeter.addReceivedBytes(frame.getPayloadData().capacity());

        switch(frame.getRTMPFrameType())
        {
            case DATA_AMF0:
                dataPacketCount++;
                parseAMF0Data(frame);
            break;

            case COMMAND_AMF0:
                dataPacketCount++;
                parseAMF0CommandMessages(frame);
            break;

            case USER_CONTROL_MESSAGE:
                dataPacketCount++;
                parseUserControlMessage(frame);
                break;

            case AUDIO:
                // The ID comes from the counter before onAudioPacket increments it, so it equals
                // the number of valid audio packets seen so far; a damaged packet's ID is reused
                // by the next one.
                FLVAudioPacket audio = new FLVAudioPacket((RTMPAudioFrame)frame);
                audio.setID(audioPacketCount);
                onAudioPacket(audio);
            break;

            case VIDEO:
                FLVVideoPacket video = new FLVVideoPacket((RTMPVideoFrame)frame);
                video.setID(videoPacketCount);
                onVideoPacket(video);
            break;

            default:
            break;
        }
    }

    // *******************************************************************************************************
    //                	STREAM DATA SOURCE
    // *******************************************************************************************************
    @Override
    public void onVideoPacket(IVideoPacket videoPacket)
    {     
        // Damaged packets are logged with the current count, then neither forwarded nor counted.
        if (!videoPacket.isValid())
        {
            logger.warn("Stream \"" + streamKey + "\" - Video Packet ID: " + videoPacketCount + " is damaged");
            return;
        }    
        
        // The counter below still rises when there is no open target, so it counts valid packets
        // received, not packets delivered.
        if (this.target != null && !this.target.isClosed())
            this.target.onVideoPacket(videoPacket);

        videoPacketCount++;
    }
    
    @Override
    public void onAudioPacket(IAudioPacket audioPacket)
    {
        if(!audioPacket.isValid())
        {
            logger.warn("Stream \"" + streamKey + "\" - Audio Packet ID: " + audioPacketCount + " is damaged");
            return;
        }

        if (this.target != null && !this.target.isClosed())
            this.target.onAudioPacket(audioPacket);

        audioPacketCount++;
    }

    /**
     * Empty: AMF0 data frames are handled by parseAMF0Data in onMessage and never reach this
     * method.
     */
    @Override
    public void onDataPacket(IDatapacket dataPacket)
    {
    }
    
    @Override
    public void onMetadata(StreamMetaData metaData)
    {
        // Metadata is dropped when the target is missing or closed.
        if (this.target != null && !this.target.isClosed())
            this.target.onMetadata(metaData);
    }

    @SuppressWarnings({ "unused" })
    private void parseUserControlMessage(IRTMPFrame frame)
    {
        RTMPUserControlFrame userControlFrame = (RTMPUserControlFrame)frame;

        // Each ping request is answered at once with a ping response holding the current time in
        // the form ByteBufferUtils produces.
        if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.PING_REQUEST))
        {
            RTMPUserControlFrame pongFrame = new RTMPUserControlFrame(RTMPUserControlType.PING_RESPONSE,   ByteBufferUtils.timestampTo4Bytes(System.currentTimeMillis()).getInt());
            this.sendFrame(pongFrame);
        }
        
        if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.STREAM_BEGIN))
        {
            System.out.println("stream begin");
        }
        
        if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.STREAM_DRY))
        {
            System.out.println("stream dry");
        }
        
        if (userControlFrame.getUserMessageType().equals(RTMPUserControlType.STREAM_END_OF_FILE))
        {
            System.out.println("end of life");
        }
    }

    /**
     * Handles data messages naming onMetaData in either of two layouts: the name at index 1 with
     * the property map at index 2, or the name at index 0 with the map at index 1. Either way the
     * state becomes PUBLISHED, the target is told, the sender's encoder name is kept as the legacy
     * encoder and replaced by a fixed label, and the metadata goes out through onMetadata. Other
     * data messages are ignored.
     */
    @SuppressWarnings("unchecked")
	private void parseAMF0Data(IRTMPFrame frame)
    {
        RTMPDataAMF0Frame dataAMF0Frame = (RTMPDataAMF0Frame)frame;
        List<Object> object = dataAMF0Frame.getObject();
        if (object.get(1).equals("onMetaData"))
        {
            logger.info("MetaData has arrived for \"" + streamKey + "\"");
            state = PipelineState.PUBLISHED;

            StreamMetaData metaData = new StreamMetaData();
            metaData.parse((HashMap<String, Object>)object.get(2));
            metaData.setLegacyEncoder(metaData.getEncoderName());
            metaData.setEncoderName("External RTMP");

            if (this.target != null)
                this.target.onSourceStateChange(PipelineState.PUBLISHED);      
 
            this.onMetadata(metaData);
        }
        else if (object.get(0).equals("onMetaData"))
        {
            logger.info("MetaData has arrived for \"" + streamKey + "\"");
            state = PipelineState.PUBLISHED;
            
            if (this.target != null)
                this.target.onSourceStateChange(PipelineState.PUBLISHED); 

            StreamMetaData metaData = new StreamMetaData();
            metaData.parse((HashMap<String, Object>)object.get(1));
            metaData.setLegacyEncoder(metaData.getEncoderName());
            metaData.setEncoderName("External RTMP");

            this.onMetadata(metaData);
        }
    }

    /**
     * Drives the connect, createStream and play sequence: which reply is expected depends on the
     * current state, so a _result means something different while CONNECTING than while CONNECTED.
     */
    private void parseAMF0CommandMessages(IRTMPFrame frame)
    {
        RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame)frame;
        System.out.println(commandFrame.getCommand().get(0));

        // A _result while CONNECTING answers connect; the status code is read from the fourth
        // command element, and only a success moves to CONNECTED and requests a stream.
        if (commandFrame.getCommand().get(0).equals("_result") && state.equals(PipelineState.CONNECTING))
        {
            Amf0Object amfOObject = (Amf0Object) commandFrame.getCommand().get(3);
            String code = (String)amfOObject.get("code");

            if (code.equals("NetConnection.Connect.Success"))
            {
                state = PipelineState.CONNECTED;

                // Create create stream frame
                IRTMPFrame replyCommandFrame = RTMPAuthFrameBuilder.createAMF0CreateStream(3, 0);  
                this.sendFrame(replyCommandFrame);
            }
        }
        else if (commandFrame.getCommand().get(0).equals("_result") && state.equals(PipelineState.CONNECTED))
        {
            // Send Play stream command
            IRTMPFrame playCommandFrame = RTMPClientFrameBuilder.createAMF0Play(streamKey, 8, 1);   
            // Any _result arriving while CONNECTED is treated as the createStream reply and
            // answered with a play request for streamKey; the state stays CONNECTED until a
            // NetStream.Play.Start status arrives.
            this.sendFrame(playCommandFrame);
        }
        else  if (commandFrame.getCommand().get(0).equals("onStatus"))
        {
            Amf0Object amfOObject = (Amf0Object) commandFrame.getCommand().get(3);
            String code = (String)amfOObject.get("code");
            System.out.println(code);

            switch (code)
            {
                case "NetStream.Play.StreamNotFound":
                    // Not-found is reported only before playback begins; once PUBLISHED this
                    // status changes nothing.
                    if (state.equals(PipelineState.CONNECTED) || state.equals(PipelineState.CONNECTING))
                    {
                        logger.warn("Stream \"" + streamKey + "\" has not been found on external server");
                        state = PipelineState.NOT_FOUND;
                        target.onSourceStateChange(PipelineState.NOT_FOUND);
                    }
                break;

                case "NetStream.Play.UnpublishNotify":
                    // The remote stream was unpublished, so the socket is closed rather than left
                    // waiting.
                    state = PipelineState.UNPUBLISHED;
                    logger.warn("Stream \"" + streamKey + "\" has not been found on external server");       
                    this.close();
                break;

                case "NetStream.Play.Start":
                    // Unlike the metadata path, this status changes the state without notifying
                    // the target.
                    state = PipelineState.PUBLISHED;
                    logger.info("Playback of \"" + streamKey + "\" has started");
                break;

                default:
                break;
             }
        }
    }

    /**
     * Teardown requested from the pipeline side; the flags make it return early if a close or
     * error has already started removal.
     */
    @Override
    public void shutdown()
    {
        if (this.isRemoved || this.isRemoving)
            return;

        this.isRemoving = true;

        logger.info("Shutting down RTMPPullConnection \"" + streamKey + "\"");
        state = PipelineState.CLOSED;
            
        if (target != null)
        target.onSourceStateChange(PipelineState.CLOSED);  

        delete();
    }
    
    @Override
    public void makeError()
    {
    }

    /**
     * This source belongs to no application, so null is returned.
     */
    @Override
    public IApplication getApplication()
    {
        return null;
    }

    /**
     * Event registration and dispatch are empty; lifecycle changes reach the pipeline through
     * onSourceStateChange calls on target instead.
     */
    @Override
    public void addEventListener(SocketEventType event, ISocketEventHandler handler)
    {
    }

    @Override
    public void dispatchEvent(SocketEventType event)
    {
    }

    @Override
    public PipelineState getState()
    {
        return this.state;
    }

    @Override
    public void onError(Exception e)
    {
        // Marks removal first so frames still being delivered are ignored while the error is
        // handled.
        this.isRemoving = true;

        logger.info("Socket closed due to error for RTMPPlaybackConnection: " + streamKey, e);
        this.state = PipelineState.ERROR;

        if (this.target != null)
            this.target.onSourceStateChange(PipelineState.ERROR);  

        delete();
    }
    
    @Override
    public BandwidthMeter getBWMeter()
    {
        return bwMeter;
    }
 
    @Override
    public SourceType getSourceType()
    {
        return this.sourceType;
    }

    @Override
    public int getAudioPacketCount()
    {
        return audioPacketCount;
    }

    @Override
    public int getVideoPacketCount()
    {
        return videoPacketCount;
    }

    @Override
    public int getDataPacketCount()
    {
        return dataPacketCount;
    }

    @Override
    public ISocketConnection getSocketConnection()
    {
        // The instance is its own socket connection because it extends the RTMP client.
        return this;
    }
    
    @Override
    public PipelineType getPipelineType()
    {
        return PipelineType.SOURCE;
    }

    /**
     * Shared end of every teardown path; releases the bandwidth meter, closes the socket if needed
     * and drops the target, and returns at once when already run.
     */
    public void delete()
    {
        if (this.isRemoved)
            return;

        if (bwMeter != null)
            bwMeter.destroy();

        // Cleared so later timer events in onStatTimerEvent skip the destroyed meter.
        bwMeter = null;

        // Closes only when no close is already in progress, so a call arriving from onClose does
        // not start a second close.
        if (!this.isClosed && !this.isClosing())
            this.close();

        this.isRemoved = true;
        // Dropping the target stops any later packet or state from reaching the pipeline, since
        // every forward checks for null first.
        this.target = null;
    }

    /**
     * Builds the client with AuthData created from no arguments, then starts it on a new named
     * thread and returns it while the connection proceeds in the background.
     */
    public static RTMPPullSource createWithNoAuth(String hostname, String applicationName, String streamName, IStreamPipeline streamPipeline)
    {
        RTMPPullSource rtmpPullSource = new RTMPPullSource(hostname, applicationName, streamName, new AuthData(), streamPipeline);
        Thread clientThread = new Thread(rtmpPullSource);
        clientThread.setName("RTMPPull Client");
        clientThread.start();

        return rtmpPullSource;
    }

    public static RTMPPullSource createWithCredentials(String hostname, String applicationName, String streamName,String username, String password, IStreamPipeline streamPipeline)
    {
        // Same as createWithNoAuth, but the credentials are sent as username and password query
        // parameters in connect.
        RTMPPullSource rtmpPullSource = new RTMPPullSource(hostname, applicationName, streamName, new AuthData(username, password, AuthMethod.CREDENTIALS), streamPipeline);
        Thread clientThread = new Thread(rtmpPullSource);
        clientThread.setName("RTMPPull Client");
        clientThread.start();

        return rtmpPullSource;
    }

    public static RTMPPullSource createWithToken(String hostname, String applicationName, String streamName,String token, IStreamPipeline streamPipeline)
    {
        // Same as createWithNoAuth, but the token is sent as a token query parameter in connect.
        RTMPPullSource rtmpPullSource = new RTMPPullSource(hostname, applicationName, streamName, new AuthData(token), streamPipeline);
        Thread clientThread = new Thread(rtmpPullSource);
        clientThread.setName("RTMPPull Client");
        clientThread.start();

        return rtmpPullSource;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;      
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * As a source this has no upstream: attaching returns this unchanged, getSource returns null
     * and detaching does nothing.
     */
    @Override
    public ITransportPipeline attachSource(ITransportPipeline source) { return this; }

    @Override
    public ITransportPipeline getSource() { return null; }

    @Override
    public void onSourceStateChange(PipelineState newState) { }

    @Override
    public void detachSource() {  }

    /**
     * Replaces the target set in the constructor; detachTarget clears it whatever pipeline is
     * passed.
     */
    @Override
    public void attachTarget(ITransportPipeline pipeline) { target = pipeline; }

    @Override
    public void detachTarget(ITransportPipeline pipeline) { target = null; }

    @Override
    public MediaCache getMediaCache() { return null; }

    @Override
    public StreamMetaData getStreamMetaData() { return null; }

    /**
     * Timer ticks drive the bandwidth meter's periodic update until delete has released it.
     */
    @Override
    public void onStatTimerEvent(StatEventType type)
    {
        if (bwMeter != null)
            bwMeter.onTimerNotify(); 
    }

    @Override
    public void onSubscriptionUpdate(INotification notification) { }

    @Override
    public boolean isInternal() { return false; }
}
