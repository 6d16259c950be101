/*
 * Handles an RTMP connection from setup until it becomes a publisher or a player. initiate sends
 * the server's opening control frames and the connect result. onSocketMessage then passes each
 * AMF0 command to parseAMF0CommandMessages, which answers FCPublish, releaseStream, createStream,
 * getStreamLength, publish and play. Along the way it checks the application's settings, the
 * license and the isAuthorized flag that is set from outside. A successful publish or play hands
 * the socket to a new source or playback harness, clears this wrapper's reference and calls
 * delete, after which close and error callbacks here return early on isRemoved.
 */
package com.nordara.storm.server.sockets.wrappers;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPBandwidthFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPWindowAckFrame;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.sockets.rtmp.RTMPFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPPlaybackBuilder;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPPublishFrameBuilder;
import com.nordara.storm.server.threads.MultiPacketSender;
import com.nordara.storm.server.threads.SinglePacketSender;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.RTMPCloudPlaybackHarness;
import com.nordara.storm.streaming.pipeline.harness.RTMPPlaybackHarness;
import com.nordara.storm.streaming.pipeline.source.RTMPPublishSource;
import com.nordara.storm.streaming.pipeline.stream.CloudVideoStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RTMPDefaultWrapper implements ISocketWrapper
{
    /**
     * Used for the set chunk size frame sent from initiate.
     */
    public static final int DEFAULT_SET_CHUNK_SIZE = 4096;

    /**
     * Set to null once a publish or play succeeds, because the socket then belongs to the source
     * or harness. A null value makes delete skip closing it.
     */
    private ISocketConnection socketConnection;

    /**
     * Set only through setIfAuthorized. Publish and play consult it only when the application's
     * auth settings are enabled, and publish copies it to the new source.
     */
    private boolean isAuthorized = false;
    private boolean isAuthorizing = false;
    volatile boolean isClosed = false;
    /**
     * Set by delete. The close, error and shutdown paths check it so the wrapper is torn down
     * once, and volatile lets the unsynchronized shutdown see it.
     */
    volatile boolean isRemoved = false;// getter not needed
    private IApplication application;

    /**
     * Passed to makePublishAuthorization on publish. It stays null unless setAuthData was called.
     */
    private AuthData authData;

    private Logger logger = LogManager.getLogger( RTMPDefaultWrapper.class );

    /**
     * Passes itself to attachSocketWrapper on the connection before logging the peer address.
     */
    public RTMPDefaultWrapper( ISocketConnection socketConnection, IApplication application )
    {
        this.application = application;
        this.socketConnection = socketConnection;
        this.socketConnection.attachSocketWrapper(this);

        logger.info("RTMPDefaultWrapper has been wrapper around: " + socketConnection.getTrueSocketAddress() );
    }

    @Override
    public void onWrapperAttach( ISocketConnection conn )
    {

    }

    /**
     * The five frames go out in a single MultiPacketSender call, in array order. The window
     * acknowledgement and peer bandwidth frames both use 2500000, and the connect result comes
     * last.
     */
    public void initiate()
    {
        //send window ack
        //send set peer bandwidth - tell the sender to limit their output bandwidth to the window size
        //send user control stream begin - let the client know the server streamID = zero
        //send set chunk size - chunk size is 4K
        //send Amf0 connect success result

        IRTMPFrame[] frames = new IRTMPFrame[5];
        frames[0] = new RTMPWindowAckFrame( 2500000 );
        frames[1] = new RTMPBandwidthFrame( 2500000, 2 );
        frames[2] = new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, 0 );
        frames[3] = new RTMPSetChunkFrame(DEFAULT_SET_CHUNK_SIZE);
        frames[4] = RTMPAuthFrameBuilder.createAMF0ConnectSuccessResult( 3, 0);

        MultiPacketSender.sendMessage(socketConnection, frames);
    }

    @Override
    public void onSocketMessage( IFramedata frame )
    {
        // Only AMF0 command frames are acted on. Any other frame type matches no case and is
        // ignored here.
        IRTMPFrame rtmpFrame = (IRTMPFrame)frame;
        switch( rtmpFrame.getRTMPFrameType() )
        {
            case COMMAND_AMF0:
                parseAMF0CommandMessages( rtmpFrame );
                break;
        }
    }

    /**
     * Argument 0 is the command name, argument 1 the transaction ID, and for releaseStream,
     * publish and play argument 3 is the stream name. Every reply goes out on the same socket.
     */
    private void parseAMF0CommandMessages( IRTMPFrame frame )
    {
        RTMPCommandAMF0Frame commandFrame = (RTMPCommandAMF0Frame)frame;
        String command = (String) commandFrame.getCommand().get(0);

        switch ( command )
        {
            case "FCPublish":
                //Send FCPublish result
                int chunkStreamID = commandFrame.getHeader().getChunkSteamID();
                SinglePacketSender.sendMessage(socketConnection, RTMPFrameBuilder.createAMF0FCPublishResult(chunkStreamID, 0));
                break;

            case "releaseStream":
                int steamID = frame.getHeader().getMessageStreamID();
                String streamName = (String) commandFrame.getCommand().get(3);
                // releaseStream only denies or logs; it never creates or removes a stream. Denials
                // use chunk stream 3 and the request's message stream ID.
                if( application.getRTMPControllerSettings().getIfAllowStreamPublish() )
                {
                    // A name counts as in use when a stream exists for it, has a source, is not
                    // HIBERNATED, and overwriting is off. For example, a hibernated stream that
                    // still has a source does not block the name.
                    if( application.getStreamByStreamKey(streamName) != null && application.getStreamByStreamKey(streamName).getSource() != null && !application.getStreamByStreamKey(streamName).getState().equals(PipelineState.HIBERNATED) && !application.getRTMPControllerSettings().getIfAllowStreamOverwrite() )
                    {
                        logger.warn("Cannot overwrite stream \"" + streamName + "\" on \"" + application.getName() + "\"");
                        SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, steamID, 448299570, "error", "NetStream.Publish.Denied", "Stream name is already in use: " + streamName));
                    }
                    else
                    {
                        logger.info("Preparing release on \"" + streamName + "\"");
                    }
                }
                else
                {
                    logger.warn("Publishing not allowed on: \"" + application.getName() + "\" (via releaseStream)" );
                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, steamID, 448299570, "error", "NetStream.Publish.Denied", "Publishing is not allowed"));
                }
                break;

            case "createStream":
                //Send CreateStream result
                double commandID = (double) commandFrame.getCommand().get(1);
                SinglePacketSender.sendMessage(socketConnection, RTMPFrameBuilder.createAMF0CreateStreamResult( (int)Math.round(commandID), 3, 0));
                break;

            case "publish":
                int publishStreamID = frame.getHeader().getMessageStreamID();

                //set publishname
                String streamKey = (String) commandFrame.getCommand().get(3);

                //check the license:
                if( !LicenseManager.isLicenseValid() )
                {
                    logger.error("Publishing not allowed on: \"" + application.getName() + "\" (server license is invalid)" );
                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, publishStreamID, 448299570, "error", "NetStream.Publish.Denied", "Publishing is not allowed"));
                }
                else if ( application.getRTMPControllerSettings().getIfAllowStreamPublish() )
                {
                    if( application.getRTMPControllerSettings().getAuthSettings().getIfEnabled() && !isAuthorized )
                    {
                        logger.info("Publishing not allowed on: \"" + application.getName() + "\" (this connection was not authorized!)");
                        SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, publishStreamID, 448299570, "error", "NetStream.Publish.Denied", "Publishing is not allowed"));
                    }
                    else if( !application.makePublishAuthorization( authData, streamKey, socketConnection.getTrueSocketAddress() ) )
                    {
						logger.warn("Request authorization failed: " + streamKey + " on " + application.getName() );
						SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, publishStreamID, 448299570, "error", "NetStream.Publish.Denied", "Authorization failed"));
                        break;
                    }
                    else if( application.getStreamByStreamKey(streamKey) != null && application.getStreamByStreamKey(streamKey).getSource() != null && !application.getStreamByStreamKey(streamKey).getState().equals(PipelineState.HIBERNATED) && !application.getRTMPControllerSettings().getIfAllowStreamOverwrite() )
                    {
                        logger.info("Cannot overwrite: " + streamKey + " on " + application.getName() );
                        SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, publishStreamID, 448299570, "error", "NetStream.Publish.Denied", "Stream name is already in use: " + streamKey));
                    }
                    else
                    {
                        logger.info("Publishing new stream \"" + streamKey + "\" on: \"" + application.getName() + "\"" );
                        // Unlike the getStreamByStreamKey lookups, this call may create the
                        // stream. A null return closes the socket without sending any status
                        // reply.
                        IStreamPipeline videoStream = application.getOrCreateStreamByStreamKey( streamKey );
						if( videoStream != null )
						{
							RTMPPublishSource publishWrapper = new RTMPPublishSource(socketConnection, streamKey, application, videoStream );
							// The new source inherits this connection's authorization state.
							publishWrapper.setIfAuthorized( isAuthorized );
							videoStream.attachSource( publishWrapper );

							IRTMPFrame[] frames = new IRTMPFrame[2];
							frames[0] = new RTMPUserControlFrame(RTMPUserControlType.STREAM_BEGIN, 0, 2, 0);
							frames[1] = RTMPFrameBuilder.createAMF0PublishResult(streamKey, 3, publishStreamID, 448299570);
							// The frames must go out before socketConnection is cleared. Clearing
							// it before delete keeps delete from closing the socket the source now
							// owns.
							MultiPacketSender.sendMessage( socketConnection, frames );

							//transfer control of the socketConnection to the sourceWrapper
							socketConnection = null;
							//self-destruct
							delete();
						}
						else
						{
							logger.info("No videoStream was returned from the application, closing connection");
							socketConnection.close();
						}
                    }
                }
				else
				{
					logger.info("Publishing not allowed on: \"" + application.getName() + "\" (via publish)" );
					SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, publishStreamID, 448299570, "error", "NetStream.Publish.Denied", "Publishing is not allowed"));
				}
                break;

            case "getStreamLength":
                //'result' for client playback request - respond with 0 seconds
                List<Object> result = new ArrayList<>();
                result.add("_result");
                // Echoes the transaction ID exactly as received, without the rounding createStream
                // applies.
                result.add(commandFrame.getCommand().get(1));
                result.add(null);
                result.add(0);

                // Always sent on chunk stream 3 with message stream 0, whatever the request header
                // says.
                IRTMPFrame resultFrame = new RTMPCommandAMF0Frame( result, 3 );
                resultFrame.setStreamID(0);
                SinglePacketSender.sendMessage(socketConnection, resultFrame);
                break;

            case "play":
                int playStreamID = frame.getHeader().getMessageStreamID();
                String playStreamName = (String) commandFrame.getCommand().get(3);
                if ( application.getRTMPControllerSettings().getIfAllowClientPlayback() )
                {
                    // Reduces to "auth disabled, or this connection authorized". With auth enabled
                    // and isAuthorized false, the request falls to the Play.Denied branch.
                    if( (application.getRTMPControllerSettings().getAuthSettings().getIfEnabled() && isAuthorized) || !application.getRTMPControllerSettings().getAuthSettings().getIfEnabled() )
                    {
                        // Playback only looks up an existing stream and never creates one. A null
                        // result sends StreamNotFound on the request's message stream ID.
                        IStreamPipeline videoStream = application.getStreamByStreamKey( playStreamName );
						if( videoStream != null )
						{
							ITransportPipeline playbackWrapper;
							// Cloud streams get the cloud harness and any other stream gets the
							// regular one. Either way the harness is attached as a target and this
							// wrapper then gives up the socket, as in publish.
							if( videoStream instanceof CloudVideoStream)
							{
								logger.info("Cloud Playback for a Stream: \"" + playStreamName + "\" on: \"" + application.getName() + "\"" );
								playbackWrapper = new RTMPCloudPlaybackHarness( socketConnection, videoStream, application );
							}
							else
							{
								logger.info("Playback for a Stream: \"" + playStreamName + "\" on: \"" + application.getName() + "\"" );
								playbackWrapper = new RTMPPlaybackHarness(socketConnection, videoStream, application );
							}
							videoStream.attachTarget( playbackWrapper );

							//transfer control of the socketConnection to the playback harness
							socketConnection = null;
							//self-destruct
							delete();
						}
						else
						{
							logger.warn("Stream is not in the right state: " + playStreamName + " on " + application.getName() );
                            SinglePacketSender.sendMessage(socketConnection, RTMPPlaybackBuilder.createStreamNotFound( playStreamName, 3, playStreamID, 448299570));
                        }
                    }
                    else
                    {
                        logger.warn("Playback not authorized on: \"" + application.getName() + "\" (via play)" );
                        // Both play denials send NetStream.Play.Denied through the publish status
                        // builder and differ only in their log line.
                        SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, playStreamID, 448299570, "error", "NetStream.Play.Denied", "Playback is not allowed"));
                    }

                }
                else
                {
                    logger.warn("Playback not allowed on: \"" + application.getName() + "\" (via play)" );
                    SinglePacketSender.sendMessage(socketConnection, RTMPPublishFrameBuilder.createAMF0OnStatus( 3, playStreamID, 448299570, "error", "NetStream.Play.Denied", "Playback is not allowed"));
                }

                break;
        }
    }

    /**
     * Once delete() has run (shutdown, or an error on this socket), its logger is gone and the
     * close is not reported again. An error and a close of one socket can arrive on two threads at
     * once, hence synchronized.
     */
    @Override
    public synchronized void onSocketClose( int code, String reason, boolean remote )
    {
        if( isRemoved )
            return;
        // socketConnection is still set here, because the handoff paths set isRemoved through
        // delete and return above.
        logger.info("Socket closed for DefaultRTMPWrapper: " + socketConnection.getTrueSocketAddress() );
        this.delete();
    }

    @Override
    public void onSocketClosing( int code, String reason, boolean remote )
    {

    }

    @Override
    public synchronized void onSocketError( Exception e )
    {
        if( isRemoved )
            return;
        // The exception is passed to the logger as a throwable, so its stack trace is kept.
        logger.info("Socket closed due to error for DefaultRTMPWrapper: ", e );
        this.delete();
    }

    /**
     * Checks the volatile isRemoved flag, so a wrapper that is already deleted is left alone.
     */
    public void shutdown()
    {
        if( isRemoved )
            return;// Already removed from the sockets!

        logger.info("Shutting down DefaultRTMPWrapper" );
        delete();
    }

    /**
     * Closes the socket only if this wrapper still holds it and it is neither closed nor closing,
     * so after a handoff the socket stays open. It then drops the logger and application and marks
     * the wrapper removed, so methods that log or use the application expect to run before this.
     */
    public void delete()
    {
        if( socketConnection != null && !socketConnection.isClosed() && !socketConnection.isClosing() )
        {
            socketConnection.close();
        }
        logger = null;
        isRemoved = true;
        application = null;
    }

    public void setAuthData( AuthData newAuthData )
    {
        // Logs through the logger and the socket, so this runs while the wrapper still holds both,
        // before delete or a handoff.
        logger.info("Auth data has been attached to user: " + socketConnection.getTrueSocketAddress() );
        authData = newAuthData;
    }

    public AuthData getAuthData() {
        return authData;
    }

    public void setIfAuthorizing( boolean isAuthorizing ){
        this.isAuthorizing = isAuthorizing;
    }

    public boolean getIfAuthorizing()
    {
        return isAuthorizing;
    }

    public boolean getIfAuthorized()
    {
        return isAuthorized;
    }

    /**
     * Set from outside this class. Publish and play read the flag only when the application's auth
     * settings are enabled.
     */
    public void setIfAuthorized(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }

    public IApplication getApplication() {
        return application;
    }

    /**
     * Returns null after a successful publish or play handoff.
     */
    @Override
    public ISocketConnection getSocketConnection()
    {
        return socketConnection;
    }

    public boolean isClosed()
    {
        return isClosed;
    }
}
