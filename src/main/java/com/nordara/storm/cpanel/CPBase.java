/*
 * Serves control-panel HTML pages over HTTP. Each public static action checks the connection's
 * protocol, then passes the request's Authorization header and the client's true address to the
 * control-panel settings before building anything. An accepted request gets a page made of three
 * parts joined in order: a CPanelBuilder header, HTML tables filled from Config, LicenseManager,
 * SystemCapabilities, MetricAnalyser and ThreadPoolManager, and a CPanelBuilder footer. That page
 * goes out as one 200 text/html packet. A refused request is logged and answered with the auth
 * packet, a WebSocket request gets a JSON error from onWebSocket, and any other protocol has its
 * connection closed.
 */
package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.metric.MetricAnalyser;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.simulator.DummySimulator;
import com.nordara.storm.streaming.applications.CloudOriginApplication;
import com.nordara.urlrouter.URLAddress;
import com.nordara.utilities.SystemCapabilities;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds the control-panel routes as static methods that share one action signature of connection,
 * parameters and address. None of the actions shown read parameters or address, and the class
 * declares no fields, so every page is built from getters called at request time.
 */
public class CPBase extends AbstractController implements ITrafficController
{

    /**
     * Renders the server info page: the identity names from Config, fixed version text, and the
     * OS, JVM, CPU count and physical memory reported by SystemCapabilities.
     */
    public static void homeAction (ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {
        // The draft's protocol type picks one of three paths: an HTML page for HTTP, a JSON error
        // for WebSockets, or closing the connection for anything else.
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP))
        {
            // The credentials are checked as a pair: the raw Authorization header value and the
            // connection's true socket address are both handed to checkIfAuthorized.
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            // No server data is read or rendered until this check passes; a false result takes the
            // else branch, which sends only the auth packet.
            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress))
            {

                // The title string passed here is the only thing that differs between the headers
                // of the pages.
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Server Info");

                // The body starts with the shared navigation menu, given this page's key "home",
                // so every page opens with the same menu before its own heading.
                String content = CPanelBuilder.buildNavMenu("home");
                content += "<h1>Home</h1>";
                content += "<hr>";

                content += "<h2>Identity</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Server Name</th>";
                content += "        <th>Group Name</th>";
                content += "    </tr>";
                content += "    <tr>";
                // Server and group names are inserted into the HTML as returned, with no escaping.
                content += "        <td>" + Config.getIdentitySettings().getServerName() + "</td>";
                content += "        <td>" + Config.getIdentitySettings().getGroupName() + "</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br>";

                content += "<h2>Versioning</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Version</th>";
                content += "        <th>Branch</th>";
                content += "        <th>Prot. rev.</th>";
                content += "    </tr>";
                content += "    <tr>";
                // Version, branch and protocol revision are literal text rather than values read
                // from any setting, so they change only when these lines are edited.
                content += "        <td>2.0.1</td>";
                content += "        <td>Main</td>";
                content += "        <td>1</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br>";

                content += "<h2>Operating system</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Name</th>";
                content += "        <th>Version</th>";
                content += "        <th>Architecture</th>";
                content += "    </tr>";
                content += "    <tr>";
                content += "        <td>" + SystemCapabilities.getOSName() + "</td>";
                content += "        <td>" + SystemCapabilities.getOSVersion() + "</td>";
                content += "        <td>" + SystemCapabilities.getOSArch() + "</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br>";

                content += "<h2>Java Virtual Machine</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Vendor</th>";
                content += "        <th>Version</th>";
                content += "    </tr>";
                content += "    <tr>";
                content += "        <td>" + SystemCapabilities.getJavaVendor() + "</td>";
                content += "        <td>" + SystemCapabilities.getJavaVersion() + "</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br>";

                content += "<h2>Hardware</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>CPU Count</th>";
                content += "        <th>Physical Memory</th>";
                content += "    </tr>";
                content += "    <tr>";
                // Shows the processor count exactly as SystemCapabilities returns it, with no unit
                // or formatting.
                content += "        <td>" + SystemCapabilities.getNumberOfProc() + "</td>";
                // divisor of 2^30 bytes, shown as GB
                content += "        <td>" + SystemCapabilities.getPhysicalMemorySize(1.073741824E09) + " GB </td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();

                // The page text is header, body and footer joined in that order, wrapped with a
                // fixed status of 200 and the TEXT_HTML content type.
                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                // The page is delivered through the send helper inherited from AbstractController
                // rather than a direct socketConnection.send call.
                send(socketConnection, answer);
            }
            else
            {
                // The warning records the true socket address used in the failed check, which lets
                // refused clients be traced in the log.
                logger.warn("Unauthorized access: " + ipAddress);
                // On refusal only the auth packet is sent; it goes straight through
                // socketConnection.send, and the connection is not closed here.
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }

        }
        else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
        {
            // A WebSocket caller gets an error message but keeps its connection; only the final
            // branch closes it.
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }
        else
        {
            logger.warn("Unsupported protocol - closing connection");
            // Every protocol other than HTTP and WebSockets ends here, with no reply sent before
            // the close.
            socketConnection.close();
        }



    }

    /**
     * Renders the configuration page: license details, the four thread-pool sizes from Config, and
     * one table row per configured virtual host.
     */
    public static void configurationAction (ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP))
        {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress))
            {

                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Configuration");

                String content = CPanelBuilder.buildNavMenu("configuration");
                content += "<h1>Configuration</h1>";
                content += "<hr>";

                // A license with no expiry date shows the text "None" rather than the string
                // "null".
                String expireDate = (LicenseManager.getClientLicense().getExpireDate() != null ? LicenseManager.getClientLicense().getExpireDate().toString() : "None");

                content += "<h2>License</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Key</th>";
                content += "        <th>Max VideoStreams</th>";
                content += "        <th>Max Connections</th>";
                content += "        <th>Expire date</th>";
                content += "    </tr>";
                content += "    <tr>";
                // The key shown comes from the license settings in Config, while the stream and
                // connection limits come from the client license held by LicenseManager.
                content += "        <td>" + Config.getLicenseSettings().getLicenseKey() + "</td>";
                content += "        <td>" + LicenseManager.getClientLicense().getMaxStreams() + "</td>";
                content += "        <td>" + LicenseManager.getClientLicense().getMaxConnections() + "</td>";
                content += "        <td>" + expireDate + "</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br>";

                content += "<h2>ThreadPools</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Reader Threads</th>";
                content += "        <th>Worker Threads</th>";
                content += "        <th>Transport Threads</th>";
                content += "        <th>Sender Threads</th>";
                content += "    </tr>";
                content += "    <tr>";
                content += "        <td>" + Config.getThreadSettings().getReaderThreadCount() + "</td>";
                content += "        <td>" + Config.getThreadSettings().getWorkerThreadCount() + "</td>";
                content += "        <td>" + Config.getThreadSettings().getTransportThreadCount() + "</td>";
                // The Sender Threads column is filled from getWriterThreadCount.
                content += "        <td>" + Config.getThreadSettings().getWriterThreadCount() + "</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br>";


                content += "<h2>Vhosts</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>ID</th>";
                content += "        <th>Host</th>";
                content += "        <th>Port</th>";
                content += "        <th>SSL</th>";
                content += "        <th>Protocols</th>";
                content += "    </tr>";
                // Config.getVHostSettings() is called again for every field of every row, so each
                // row reflects the list as it stands at that moment.
                for (int i = 0; i < Config.getVHostSettings().size(); i++)
                {
                    String protocols = "";
                    // Each protocol name is followed by ", ", so the cell keeps a trailing
                    // separator; for example, HTTP and WEBSOCKETS give "HTTP, WEBSOCKETS, ", and a
                    // vhost with no protocols gives an empty cell.
                    for(int j = 0; j < Config.getVHostSettings().get(i).getProtocols().length; j++)
                    {
                        protocols += Config.getVHostSettings().get(i).getProtocols()[j].name() + ", ";
                    }
                    content += "    <tr>";
                    // The ID column shows the vhost's position in the settings list, counted from
                    // 0, not a value read from the vhost itself.
                    content += "        <td>" + i + "</td>";
                    content += "        <td>" + Config.getVHostSettings().get(i).getHost() + "</td>";
                    content += "        <td>" + Config.getVHostSettings().get(i).getPort() + "</td>";
                    // The boolean is concatenated directly, so the cell reads "true" or "false".
                    content += "        <td>" + Config.getVHostSettings().get(i).isSSL() + "</td>";
                    content += "        <td>" + protocols + "</td>";
                    content += "    </tr>";
                }
                content += "</table>";
                content += "<br>";

                // Closes the body with an extra break and a rule before the footer, following the
                // same pattern as the other pages.
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            }
            else
            {
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }

        }
        else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
        {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }
        else
        {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Renders the load page: CPU and memory meters for current and 60-second average values, then
     * a thread-pool table for the reader, worker and sender pools.
     */
    public static void serverloadAction (ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {

        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP))
        {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress))
            {

                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Server Load");

                String content = CPanelBuilder.buildNavMenu("load");
                content += "<h1>Server load</h1>";
                content += "<hr>";

                // Both CPU figures are treated as percentages from 0 to 100, because they are
                // divided by 100 below to fit the meter's default 0–1 range.
                double cpuAverage = MetricAnalyser.getAverageCPULoad();
                double cpuCurrent = MetricAnalyser.getCurrentCPULoad();

                content += "<h2>CPU</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Current load</th>";
                content += "        <th>Average load (60 seconds)</th>";
                content += "    </tr>";
                content += "    <tr>";
                // The meter uses the HTML default range of 0 to 1, with low and high thresholds at
                // 0.3 and 0.7. For example, a current load of 45.0 gives value="0.45" and the text
                // "45.0%".
                content += "        <td><meter id=\"cpu_current\" low=\"0.3\" high=\"0.7\" value=\"" + (cpuCurrent/100.0) + "\">" + cpuCurrent + "%</meter> " + cpuCurrent + "%</td>";
                content += "        <td><meter id=\"cpu_avarage\" low=\"0.3\" high=\"0.7\" value=\"" + (cpuAverage/100.0) + "\">" + cpuAverage + "%</meter> " + cpuAverage + "%</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br>";

                // MiB is the default unit, and it is kept unless the total crosses the GiB
                // threshold below.
                String uomType = "MiB";
                double totalMemory = MetricAnalyser.getTotalMemory();
                // The switch to GiB happens only once the total reaches 1.1 GiB. For example,
                // 8589934592 bytes gives 8.0 and uses GiB, while exactly 1073741824 bytes gives
                // 1.0, stays in MiB and is shown as 1024.0.
                if ((totalMemory / 1024.0 / 1024.0 / 1024.0) >= 1.1)
                {
                    uomType = "GiB";
                }
                double averageMemory = MetricAnalyser.getAverageMemoryLoad();
                double currentMemory = MetricAnalyser.getCurrentMemoryLoad();
                // Percentages are taken from the raw values before any unit conversion or
                // rounding. For example, 2147483648 bytes used of 8589934592 gives 25.0. A total
                // of 0 makes this double division produce NaN or Infinity instead of throwing.
                double currentMemPercent = (currentMemory*100.0)/totalMemory;
                double averageMemPercent = (averageMemory*100.0)/totalMemory;
                // uomType can hold only "MiB" or "GiB" at this point, so exactly one case runs and
                // all three values end in the same unit.
                switch (uomType)
                {
                    case "MiB":
                        averageMemory = averageMemory / 1024.0 / 1024.0;
                        currentMemory = currentMemory / 1024.0 / 1024.0;
                        totalMemory = totalMemory / 1024.0 / 1024.0;
                        break;
                    case "GiB":
                        averageMemory = averageMemory / 1024.0 / 1024.0 / 1024.0;
                        currentMemory = currentMemory / 1024.0 / 1024.0 / 1024.0;
                        totalMemory = totalMemory / 1024.0 / 1024.0 / 1024.0;
                        break;
                }

                // Rounds to two decimals by scaling, rounding to a long and dividing back. For
                // example, 3.14159 becomes 314 and then 3.14. The percentages are not rounded and
                // print at full double precision.
                averageMemory = Math.round(averageMemory * 100) / 100.0;
                currentMemory = Math.round(currentMemory * 100) / 100.0;
                totalMemory = Math.round(totalMemory * 100) / 100.0;


                content += "<h2>Memory</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Current usage</th>";
                content += "        <th>Average usage (60 seconds)</th>";
                content += "    </tr>";
                content += "    <tr>";
                // The meter value is the percentage divided by 100, while the visible text pairs
                // the rounded used amount with the rounded total, for example "2.0/8.0 GiB".
                content += "        <td><meter id=\"memory_current\" low=\"0.3\" high=\"0.7\" value=\"" + (currentMemPercent/100.0) + "\">" + currentMemPercent + "%</meter> " + currentMemory + "/" + totalMemory + " " + uomType + "</td>";
                content += "        <td><meter id=\"memory_average\" low=\"0.3\" high=\"0.7\" value=\"" + (averageMemPercent/100.0) + "\">" + averageMemPercent + "%</meter> " + averageMemory + "/" + totalMemory + " " + uomType + "</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br>";


                // The reader total is the size of the reader thread collection, while the worker
                // and sender totals come from each pool's getPoolSize.
                int readersTotalCount = ThreadPoolManager.getReaderThreads().size();
                int readersCurrentActiveCount = MetricAnalyser.getCurrentReaderThreadCount();
                int readersAverageActiveCount = MetricAnalyser.getAverageReaderThreadCount();
                int readersAwaitingJobCount = 0;
                // For example, 3 active readers out of 4 give 75.0, which becomes meter value
                // 0.75. An empty pool makes the division by 0 produce NaN or Infinity in the page
                // instead of an exception.
                double readersCurrentActivePercent = (readersCurrentActiveCount*100.0)/readersTotalCount;
                double readersAverageActivePercent = (readersAverageActiveCount*100.0)/readersTotalCount;

                // Workers and senders also report a queued-job count from their pool, and that
                // count fills the awaiting-tasks column.
                int workersTotalCount = ThreadPoolManager.getWorkerThreads().getPoolSize();
                int workersCurrentActiveCount = MetricAnalyser.getCurrentWorkerThreadCount();
                int workersAverageActiveCount = MetricAnalyser.getAverageWorkerThreadCount();
                int workersAwaitingJobCount = ThreadPoolManager.getWorkerThreads().getAwaitingJobsCount();
                double workersCurrentActivePercent = (workersCurrentActiveCount*100.0)/workersTotalCount;
                double workersAverageActivePercent = (workersAverageActiveCount*100.0)/workersTotalCount;

                // Sender figures follow the same steps as the worker figures, using the sender
                // pool and the sender metrics.
                int sendersTotalCount = ThreadPoolManager.getSenderThreads().getPoolSize();
                int sendersCurrentActiveCount = MetricAnalyser.getCurrentSenderThreadCount();
                int sendersAverageActiveCount = MetricAnalyser.getAverageSenderThreadCount();
                int sendersAwaitingJobCount = ThreadPoolManager.getSenderThreads().getAwaitingJobsCount();
                double sendersCurrentActivePercent = (sendersCurrentActiveCount*100.0)/sendersTotalCount;
                double sendersAverageActivePercent = (sendersAverageActiveCount*100.0)/sendersTotalCount;

                content += "<h2>Thread pools</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Threadpool Type</th>";
                content += "        <th>Current usage</th>";
                content += "        <th>Average usage (60 seconds)</th>";
                content += "        <th>Awaiting tasks count</th>";
                content += "        <th>Tasks/s</th>";
                content += "    </tr>";
                content += "    <tr>";
                content += "        <td><strong>Reader Threads</strong></td>";
                content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\"" + (readersCurrentActivePercent/100.0) + "\">" + readersCurrentActivePercent + "%</meter> " + readersCurrentActiveCount + "/" + readersTotalCount + "</td>";
                content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\"" + (readersAverageActivePercent/100.0) + "\">" + readersAverageActivePercent + "%</meter> " + readersAverageActiveCount + "/" + readersTotalCount + "</td>";
                // The reader row shows "-" in the awaiting-tasks column, while the worker and
                // sender rows show their pool's queued-job count.
                content += "        <td>-</td>";
                // The Tasks/s cells print the MetricAnalyser completed-jobs-per-second value for
                // each pool directly, without rounding.
                content += "        <td>" + MetricAnalyser.getReaderCompletedJobsPerSecond() + "</td>";
                content += "    </tr>";
                content += "    <tr>";
                content += "        <td><strong>Work Threads</strong></td>";
                content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\"" + (workersCurrentActivePercent/100.0) + "\">" + workersCurrentActivePercent + "%</meter> " + workersCurrentActiveCount + "/" + workersTotalCount + "</td>";
                content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\"" + (workersAverageActivePercent/100.0) + "\">" + workersAverageActivePercent + "%</meter> " + workersAverageActiveCount + "/" + workersTotalCount + "</td>";
                content += "        <td>" + workersAwaitingJobCount + "</td>";
                content += "        <td>" + MetricAnalyser.getWorkerCompletedJobsPerSecond() + "</td>";
                content += "    </tr>";
                content += "    <tr>";
                content += "        <td><strong>Sender Threads</strong></td>";
                content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\"" + (sendersCurrentActivePercent/100.0) + "\">" + sendersCurrentActivePercent + "%</meter> " + sendersCurrentActiveCount + "/" + sendersTotalCount + "</td>";
                content += "        <td><meter id=\"reader_threads\" low=\"0.3\" high=\"0.7\" value=\"" + (sendersAverageActivePercent/100.0) + "\">" + sendersAverageActivePercent + "%</meter> " + sendersAverageActiveCount + "/" + sendersTotalCount + "</td>";
                content += "        <td>" + sendersAwaitingJobCount + "</td>";
                content += "        <td>" + MetricAnalyser.getSenderCompletedJobsPerSecond() + "</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            }
            else
            {
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                // The refusal on this page goes through the inherited send helper, like the page
                // itself.
                send(socketConnection, answer);
            }

        }
        else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
        {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }
        else
        {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Renders a page under the home title and menu, and when an application is registered as
     * "live" it also constructs a DummySimulator for it.
     */
    public static void testAction (ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP))
        {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress))
            {

                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Server Info");

                String content = CPanelBuilder.buildNavMenu("home");
                content += "<h1>Home</h1>";
                content += "<hr>";
                content += "<h2>Dummy tester</h2>";
                content += "<br><hr>";
                // The cast runs before the null check. A missing application yields null and
                // passes the cast, while an application of another type would throw
                // ClassCastException at this line.
                CloudOriginApplication cloud = (CloudOriginApplication) ApplicationManager.get("live");

                // The simulator is created only when the lookup finds the application; otherwise
                // the page is still sent, without the extra line.
                if(cloud != null)
                {
                    content += "Jest cloud<br>";


                    // The simulator gets the application and four integer arguments, and the new
                    // instance is not stored here.
                    new DummySimulator(cloud, 500, 100, 5, 12);
                }


                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            }
            else
            {
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }

        }
        else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
        {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }
        else
        {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Builds the same page as testAction but performs no application lookup and creates no
     * simulator.
     */
    public static void test2Action (ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address)
    {
        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP))
        {
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();

            if (Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress))
            {

                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Server Info");

                String content = CPanelBuilder.buildNavMenu("home");
                content += "<h1>Home</h1>";
                content += "<hr>";
                content += "<h2>Dummy tester</h2>";
                content += "<br><hr>";


                String footer = CPanelBuilder.buildFooter();

                ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            }
            else
            {
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                socketConnection.send(answer);
            }

        }
        else if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
        {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        }
        else
        {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Answers a WebSocket request with an error packet, a JSON object
     * {"packetType":"error","data":{"description":"Action is not supported"}}, leaving the
     * connection open.
     */
    static void onWebSocket(ISocketConnection socketConnection)
    {
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description", "Action is not supported");
        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType", "error");
        packetBlock.put("data", dataBlock);
        // The JSON is sent as a String through the connection's own send, not as a ByteBuffer
        // built by HTTPResponseBuilder.
        socketConnection.send(packetBlock.toString());
    }
}
