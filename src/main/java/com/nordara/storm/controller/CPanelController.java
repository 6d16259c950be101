/*
 * Registers the control panel's URL routes with the router. Each route pairs a path pattern with a
 * handler class and the name of a handler method in it. Pages are grouped under /cpanel: base
 * pages, applications, streams within an application, transcoding tasks and the license, plus two
 * /test paths. A WebSocket fallback answers with a JSON error packet.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.cpanel.CPApplication;
import com.nordara.storm.cpanel.CPBase;
import com.nordara.storm.cpanel.CPLicense;
import com.nordara.storm.cpanel.CPTranscoding;
import com.nordara.storm.cpanel.CPVideoStream;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLScheme;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

public class CPanelController extends AbstractController implements ITrafficController {

    public static void initialize(SmartRouter router){
        // Replaces the logger shared by all controllers.
        logger = LogManager.getLogger(DefaultController.class);
        /*Default routes*/
        try {
                // Handlers are named by string, so renaming a method in CPBase, CPApplication,
                // CPVideoStream, CPTranscoding or CPLicense means changing the matching route here
                // too. Segments that start with ':', such as :appName, stand for the part of the
                // path that varies.
                router.addRoute(new URLScheme("/test",                   CPBase.class, "testAction"));
                router.addRoute(new URLScheme("/test2",                   CPBase.class, "test2Action"));
                router.addRoute(new URLScheme("/cpanel",                       CPBase.class, "homeAction"));
                router.addRoute(new URLScheme("/cpanel/server-load",           CPBase.class, "serverloadAction"));
                router.addRoute(new URLScheme("/cpanel/configuration",         CPBase.class, "configurationAction"));
                router.addRoute(new URLScheme("/cpanel/applications",          CPApplication.class, "appsInfoAction"));
                router.addRoute(new URLScheme("/cpanel/applications/app-list", CPApplication.class, "appListAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName",                                        CPApplication.class, "appInfoAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/settings",                               CPApplication.class, "appSettingsAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/stream-list",                            CPApplication.class, "appStreamListAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/create-stream",                          CPApplication.class, "appCreateStreamAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/pull-stream",                            CPApplication.class, "appCreatePullStreamAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName",                    CPVideoStream.class, "streamInfoAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/preview",            CPVideoStream.class, "streamPreviewAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/metadata",           CPVideoStream.class, "streamMetadataAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/timerange",          CPVideoStream.class, "timeRangeAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/connections",        CPVideoStream.class, "connectionsAction"));
                router.addRoute(new URLScheme("/cpanel/applications/:appName/streams/:streamName/push",               CPVideoStream.class, "pushAction"));
                router.addRoute(new URLScheme("/cpanel/transcoding",           CPTranscoding.class, "transcodingAction"));
                router.addRoute(new URLScheme("/cpanel/transcoding/:taskID",   CPTranscoding.class, "taskInfoAction"));
                router.addRoute(new URLScheme("/cpanel/license",               CPLicense.class, "licenseAction"));
            } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"packetType":"error","data":{"description":"Action is not supported"}} directly on
     * the calling thread instead of through the sender pool.
     */
    private static void onWebSocket(ISocketConnection socketConnection){
        //TODO: WebSocket processing
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description", "Action is not supported");
        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType", "error");
        packetBlock.put("data", dataBlock);
        socketConnection.send(packetBlock.toString());
    }
}
