/*
 * Represents one listening socket for a virtual host. The constructor resolves the bind address
 * from the settings, maps each configured protocol to a draft, and passes these with the shared
 * reader threads to the base server's create. Connection events are forwarded unchanged to
 * StormStreamingServer's static handlers. Each unit takes a unique id from a global counter. If
 * binding fails because the address is in use, the unit waits five seconds and asks
 * StormStreamingServer to replace it by that id.
 */
package com.nordara.storm.server;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.drafts.Draft_6455;
import com.nordara.sockets.drafts.Draft_HTTP;
import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.server.WebSocketServer;
import com.nordara.storm.configs.VHostSettings;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class
HostSocketUnit extends WebSocketServer
{
    /**
     * Shared by all units: getAndIncrement gives the first unit 0, the next 1, and so on. A
     * replacement unit therefore gets a new id rather than reusing the old one.
     */
    public static AtomicInteger LAST_ID = new AtomicInteger(0);
    private int id = LAST_ID.getAndIncrement();
    private DataProtocol[] protocols;
    private Logger logger;
    private VHostSettings vHostSettings;
    
    public
    HostSocketUnit(VHostSettings vHostSettings)
    {
        this.vHostSettings = vHostSettings;

        logger = LogManager.getLogger(HostSocketUnit.class);

        InetSocketAddress socketAddress;

        // "*" binds to all local addresses through the port-only InetSocketAddress constructor;
        // any other value is resolved as a host name.
        if(vHostSettings.getHost().equals("*"))
        {
            socketAddress = new InetSocketAddress(vHostSettings.getPort());
        }
        else
        {
            socketAddress = new InetSocketAddress(vHostSettings.getHost(), vHostSettings.getPort());
        }

        // Drafts follow the order of the settings' protocols. A repeated protocol adds a second
        // draft, and a value without a case adds nothing.
        ArrayList supportedProtocols = new ArrayList<>();

        for( int i = 0; i < vHostSettings.getProtocols().length; i++ )
        {
            switch (vHostSettings.getProtocols()[i])
            {
                case HTTP:
                    supportedProtocols.add(new Draft_HTTP());
                    break;
                case WEBSOCKETS:
                    supportedProtocols.add(new Draft_6455());
                    break;
                case RTMP:
                    supportedProtocols.add(new Draft_RTMP());
                    break;
            }
        }

        // The reader threads come from ThreadPoolManager, whose list exists only after its
        // initialize has run.
        create(
            socketAddress,
            ThreadPoolManager.getReaderThreads(),
            supportedProtocols);
    }

    @Override
    public void
    onStart()
    {
        String hostName = getAddress().getHostName();

        if(hostName.equals("0.0.0.0"))
        {
            hostName = "*";
        }

        logger.info("New SocketUnit has been initialized: " + hostName + ":" + (getAddress().getPort()));
    }

    @Override
    public void
    onOpen(ISocketConnection conn, IClientHandshake handshake)
    {
        StormStreamingServer.onOpen(conn, handshake);
    }

    @Override
    public void
    onClose(ISocketConnection conn, int code, String reason, boolean remote)
    {
        StormStreamingServer.onClose(conn, code, reason, remote);
    }

    @Override
    public void
    onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol)
    {
        StormStreamingServer.onMessage(conn, frame, dataProtocol);
    }

    @Override
    public void
    onError(ISocketConnection conn, Exception ex)
    {
        StormStreamingServer.onError(conn, ex);
    }

    public int
    getID()
    {
        return id;
    }

    public VHostSettings
    getVHostSettings()
    {
        return vHostSettings;
    }

    @Override
    public void
    handleBindError(Exception e)
    {
        // String.valueOf turns a null message into "null", because switching on a null String
        // would throw. The cases match the exception text exactly.
        switch ( String.valueOf( e.getMessage() ) )
        {
            case "Unresolved address":
                logger.warn("Could not open the socket using this address: " + getAddress().getHostName() + ":" + getAddress().getPort());
                break;

            case "Permission denied":
                logger.error("This application has no privileges to open socket on this address: " + getAddress().getHostName() + ":" + getAddress().getPort());
                break;

            case "Can't assign requested address":
                logger.error("Cannot assign requested address: " + getAddress().getHostName() + ":" + getAddress().getPort());
                break;

            case "Address already in use":
                logger.error("Socket on: " + getAddress().getHostName() + ":" + getAddress().getPort() + " is already in use");
                // Only the address-in-use case retries; the others just log.
                restartServerWithDelay(5);
                break;

            default:
                logger.error("Unknown error: " + getAddress() + " " + e.getMessage());
                break;
        }
    }

    private void
    restartServerWithDelay(int delayInSeconds)
    {
        logger.info("Restarting socket: " + getAddress().getHostName() + ":" + getAddress().getPort() + " in " + delayInSeconds + " seconds");

        try
        {
            // Blocks the calling thread, 5 seconds becoming 5000 ms. If the sleep is interrupted,
            // the error is logged and the replacement still goes ahead.
            Thread.sleep(delayInSeconds * 1000);
        }
        catch (Exception ex)
        {
            logger.error("Error while restarting server: ", ex);
        }

        // replaceServer finds this unit by id, builds a new one from the same settings and then
        // stops this one.
        StormStreamingServer.replaceServer(id);
    }
}
