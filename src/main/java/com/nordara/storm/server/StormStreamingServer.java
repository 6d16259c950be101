/*
 * Central dispatcher for every socket unit. initialize builds the router with default 404, 503 and
 * home routes, lets each controller register its routes, and then creates one HostSocketUnit per
 * configured virtual host. Units forward their events here. HTTP and WebSocket opens are routed by
 * URL. HTTP messages refresh the headers and go through the router again. WebSocket and RTMP
 * frames, closes and errors are queued as executors on the worker pool.
 * setAccessForUpcomingConnections switches every unit at once, and replaceServer swaps a failed
 * unit for a new one in the same list position.
 */
package com.nordara.storm.server;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketServerFactory;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.drafts.Draft_HTTP;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.server.DefaultSSLWebSocketServerFactory;
import com.nordara.sockets.server.DefaultWebSocketServerFactory;
import com.nordara.storm.Config;
import com.nordara.storm.configs.VHostSettings;
import com.nordara.storm.controller.CPanelController;
import com.nordara.storm.controller.DebugController;
import com.nordara.storm.controller.DefaultController;
import com.nordara.storm.controller.H5liveController;
import com.nordara.storm.controller.RTMPController;
import com.nordara.storm.controller.StormController;
import com.nordara.storm.server.router.StormRouter;
import com.nordara.storm.server.threads.executors.CloseEventExecutor;
import com.nordara.storm.server.threads.executors.ErrorEventExecutor;
import com.nordara.storm.server.threads.executors.RTMPPacketExecutor;
import com.nordara.storm.server.threads.executors.WSPacketExecutor;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.element.RouteCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class
StormStreamingServer
{
    /**
     * Starts true, so a first call with true returns without touching the units; only an actual
     * change is applied.
     */
    private static boolean isSocketAccessEnabled = true;

    /**
     * Kept in configuration order and also used as the lock in setAccessForUpcomingConnections.
     */
    private static ArrayList<HostSocketUnit> socketUnits;
    private static StormRouter router;

    private static Logger logger;

    public static void
    initialize()
    {
        // Uses the HostSocketUnit logger name, so this class's messages appear under that
        // category.
        logger = LogManager.getLogger(HostSocketUnit.class);

        HostSocketUnit socketUnit;

        socketUnits = new ArrayList<>();

        router = new StormRouter();
        // The defaults are set before any controller registers its own routes.
        router.setDefault404(new RouteCallback(DefaultController.class, "unknownAction"));
        router.setDefault503(new RouteCallback(DefaultController.class, "overloadAction"));
        router.setHomeRoute(new RouteCallback(DefaultController.class, "homeAction"));

        DebugController.initialize(router);
        DefaultController.initialize(router);
        CPanelController.initialize(router);
        H5liveController.initialize(router);
        StormController.initialize(router);
        // RTMPController gets no router; RTMP frames are not routed by URL but are passed to
        // executors or wrappers in onMessage.
        RTMPController.initialize();

        // Units start only now, so their first connection finds the router and controllers. They
        // are kept in config order, a unit that failed to start left out, and replaceServer
        // reuses a unit's position.
        for ( int i = 0; i < Config.getVHostSettings().size(); i++ )
        {
            // createSocketUnit yields null when the unit could not be constructed, and such an
            // entry is skipped.
            socketUnit = createSocketUnit(Config.getVHostSettings().get(i));

            if ( socketUnit != null )
                socketUnits.add(socketUnit);
        }
    }

    public static void
    onOpen(ISocketConnection conn, IClientHandshake handshake)
    {
        String resource = conn.getResourceDescriptor();
        // The URLAddress combines the remote peer's host name with the requested resource.
        String domain = conn.getRemoteSocketAddress().getHostName();

        logger.info("New " + conn.getDraft().getProtocolType() + " connection: " + conn.getTrueSocketAddress());

        // Only HTTP and WebSocket opens are routed; an RTMP open stops after the log line. Router
        // exceptions are logged and swallowed, and the connection is left as it is.
        switch ( conn.getDraft().getProtocolType() )
        {
            case HTTP:
                try
                {
                    URLAddress urlAddress = new URLAddress( DataProtocol.HTTP, domain, resource );
                    router.proceed(conn, urlAddress);
                }
                catch ( Exception ex )
                {
                    logger.error("Error on HTTP Open: " + ex.getMessage(), ex);
                }
                break;

            case WEBSOCKETS:
                try
                {
                    URLAddress urlAddress = new URLAddress( DataProtocol.WEBSOCKETS, domain, resource );
                    router.proceed(conn, urlAddress);
                }
                catch ( Exception ex )
                {
                    logger.error("Error on WebSocket Open: " + ex.getMessage(), ex);
                }
                break;
        }
    }

    public static void
    onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol)
    {
        switch( dataProtocol )
        {
            case HTTP:
                // Decodes the payload's backing array as UTF-8 text. The headers are refreshed
                // from it before the resource descriptor is read, so the route reflects this
                // request.
                String message = new String(frame.getPayloadData().array(), StandardCharsets.UTF_8);

                Draft_HTTP.updateConnectionDataHeaders(conn, message);

                String resource = conn.getResourceDescriptor();
                String domain = conn.getRemoteSocketAddress().getHostName();

                try
                {
                    URLAddress urlAddress = new URLAddress( DataProtocol.HTTP, domain, resource );

                    router.proceed(conn, urlAddress);
                }
                catch ( Exception ex )
                {
                    logger.error("Error on open: " + ex.getMessage(), ex);
                }
                break;

            case WEBSOCKETS:
                // Relies on WebSocket frames being IWebSocketFrame; any other frame type would
                // throw ClassCastException here.
                IWebSocketFrame webSocketFrame = (IWebSocketFrame) frame;
                ThreadPoolManager.getWorkerThreads().execute(new WSPacketExecutor(conn, webSocketFrame));
                break;

            case RTMP:
                IRTMPFrame messageData = (IRTMPFrame)frame;

                // A null RTMP frame is dropped without a log.
                if(messageData != null)
                {
                    // With an application attached, the frame goes to the worker pool. Without
                    // one, a wrapper handles it synchronously on the calling thread. With neither,
                    // it again goes to the worker pool.
                    if(conn.hasSocketApplication())
                    {
                        ThreadPoolManager.getWorkerThreads().execute(new RTMPPacketExecutor(conn, messageData));
                    }
                    else
                    {
                        if (conn.hasSocketWrapper())
                        {
                            ISocketWrapper socketWrapper = conn.getSocketWrapper();
                            socketWrapper.onSocketMessage(frame);
                        }
                        else
                        {
                            ThreadPoolManager.getWorkerThreads().execute(new RTMPPacketExecutor(conn, messageData));
                        }
                    }
                }
                break;
        }
    }

    public static void
    onClose(ISocketConnection conn, int code, String reason, boolean remote)
    {
        // HTTP closes are ignored. WebSocket and RTMP closes are handled the same way: an executor
        // is queued only when an application or wrapper is attached.
        if(conn.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS) )
        {
            if(conn.hasSocketApplication() || conn.hasSocketWrapper())
            {
                ThreadPoolManager.getWorkerThreads().execute(new CloseEventExecutor(conn, code, reason, remote));
            }
            else
            {
                logger.warn("Socket was closed, and no app was attached to it");
            }
        }
        else if(conn.getDraft().getProtocolType().equals(DataProtocol.RTMP) )
        {
            if(conn.hasSocketApplication() || conn.hasSocketWrapper())
            {
                ThreadPoolManager.getWorkerThreads().execute(new CloseEventExecutor(conn, code, reason, remote));
            }
            else
            {
                logger.warn("Socket was closed, and no app was attached to it");
            }
        }
    }

    public static void
    onError(ISocketConnection conn, Exception ex)
    {
        // Applies to connections of every protocol, unlike onClose.
        if( conn.hasSocketApplication() || conn.hasSocketWrapper() )
        {
            ThreadPoolManager.getWorkerThreads().execute(new ErrorEventExecutor(conn, ex));
        }
        else
        {
            logger.warn("Socket hit error, and no app was attached to it: " + ex.getMessage(), ex);
        }
    }

    private static HostSocketUnit
    createSocketUnit(VHostSettings vHostSettings)
    {
        HostSocketUnit socketUnit = null;
        ISocketServerFactory serverFactory = null;

        try
        {
            // For SSL, a JKS store is loaded from the certificate path. The same password unlocks
            // the store and its keys, and the same store supplies the trust material.
            if(vHostSettings.isSSL())
            {
                // load up the key store
                KeyStore ks = KeyStore.getInstance("JKS");
                File kf = new File(vHostSettings.getCertificatePath());
                ks.load(new FileInputStream( kf ), vHostSettings.getCertificatePassword().toCharArray() );

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, vHostSettings.getCertificatePassword().toCharArray() );

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(ks);

                SSLContext sslContext = null;
                sslContext = SSLContext.getInstance( "TLS" );
                // A null SecureRandom makes the context use the default source.
                sslContext.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );

                serverFactory = new DefaultSSLWebSocketServerFactory( sslContext );
            }
            else
            {
                serverFactory = new DefaultWebSocketServerFactory();
            }

            // The factory is set before start, so accepted sockets use TLS when the host is
            // configured for it.
            socketUnit = new HostSocketUnit(vHostSettings);
            socketUnit.setWebSocketFactory(serverFactory);
            socketUnit.start();
        }
        catch ( FileNotFoundException ex )
        {
            // FileNotFoundException has to come before IOException, its superclass, because Java
            // rejects a subclass catch placed after its superclass.
            logger.error("Socket Unit Error :: FileNotFound: " + ex.getMessage());
        }
        catch ( KeyStoreException ex )
        {
            logger.error("Socket Unit Error :: KeyStoreException: " + ex.getMessage());
        }
        catch ( UnrecoverableKeyException ex )
        {
            logger.error("Socket Unit Error :: UnrecoverableKeyException: " + ex.getMessage());
        }
        catch ( CertificateException ex )
        {
            logger.error("Socket Unit Error :: CertificateException: " + ex.getMessage());
        }
        catch ( IOException ex )
        {
            logger.error("Socket Unit Error :: IOException: " + ex.getMessage());
        }
        catch ( NoSuchAlgorithmException ex )
        {
            logger.error("Socket Unit Error :: NoSuchAlgorithmException: " + ex.getMessage());
        }
        catch ( KeyManagementException ex )
        {
            logger.error("Socket Unit Error :: KeyManagementException: " + ex.getMessage());
        }
        catch ( Exception ex )
        {
            logger.error("Socket Unit Error :: Exception: " + ex.getMessage(), ex);
        }

        // A failure before or inside the constructor returns null. A failure thrown by
        // setWebSocketFactory or start returns the unit already built.
        return socketUnit;
    }

    public static void
    setAccessForUpcomingConnections(boolean allowForNewConnections)
    {
        synchronized ( socketUnits )
        {
            // Repeated calls with the same value return early, so saturation signals are not
            // logged again and again.
            if(allowForNewConnections == isSocketAccessEnabled)
            {
                return;
            }
            else
            {
                isSocketAccessEnabled = allowForNewConnections;
            }

            if(allowForNewConnections == false)
            {
                logger.warn("Restricting incoming connections due to Threadpools saturation");
            }
            else
            {
                logger.info("Restoring incoming connections due to low Threadpools saturation");
            }

            for( int i = 0; i < socketUnits.size(); i++ )
            {
                // Applies the flag to each unit through its base server's own setter.
                socketUnits.get(i).setAccessForUpcomingConnections(allowForNewConnections);
            }
        }
    }

    public static ArrayList<HostSocketUnit>
    getSocketUnits()
    {
        // Returns the live list, not a copy.
        return socketUnits;
    }

    public static void
    replaceServer(int id)
    {
        // A linear search by id; only the first match is replaced.
        int i = 0;
        for( ; i < socketUnits.size(); i++ )
        {
            if(socketUnits.get(i).getID() == id)
            {
                HostSocketUnit oldSocketUnit = socketUnits.get(i);
                HostSocketUnit newSocketUnit = createSocketUnit(socketUnits.get(i).getVHostSettings());

                // The new unit is created and started before the old one is stopped. If creation
                // fails, the entry is removed and the list shrinks by one.
                if ( newSocketUnit != null )
                    socketUnits.set(i, newSocketUnit);
                else
                    socketUnits.remove(i);

                try
                {
                    // Stop failures are ignored; the list has already been updated.
                    oldSocketUnit.stop();
                }
                catch ( IOException | InterruptedException ex )
                {
                }

                break;
            }
        }
    }
}
