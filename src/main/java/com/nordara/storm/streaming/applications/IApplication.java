/*
 * Covers an application's identity and counters, its stream registry, stat and event intake,
 * publish and viewer authorization, its per-application settings, a list of outputs awaiting a
 * stream, and deletion.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.configs.app.DVRSettings;
import com.nordara.storm.configs.app.LiveTranscodingSettings;
import com.nordara.storm.configs.app.MP4MuxerSettings;
import com.nordara.storm.configs.app.RecordingSettings;
import com.nordara.storm.configs.app.SecureStreamSettings;
import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.event.IStreamEvent;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;

import java.util.ArrayList;

/**
 * An application: a named group of streams with its own settings. AbstractApplication holds the
 * shared stream registry.
 */
public interface IApplication {

    String getName();

    ApplicationType getApplicationType();

    long getStartDate();

    int getCreatedStreamsCount();

    IStreamPipeline getStreamByStreamKey(String streamKey);

    /**
     * Returns the existing stream for the key, or makes one when there is none.
     */
    IStreamPipeline getOrCreateStreamByStreamKey(String streamKey);

    IStreamPipeline getOrCreateSubStreamByStreamKey(String streamKey);

    IStreamPipeline createStreamByStreamKey(String streamName);

    /**
     * CloudOriginApplication passes false here for pulled streams.
     */
    IStreamPipeline createStreamByStreamKey(String streamName, boolean autoRemovable);

    boolean removeStreamByStreamKey(String streamName);

    void addStreamToList(IStreamPipeline subStream);

    ArrayList<IStreamPipeline> getStreamList();

    ArrayList<IStreamPipeline> getVideoStreamList();

    int getStreamCount();

    int getViewerConnectionCount();

    long getTotalBandwidth();

    /**
     * Each implementation chooses what to do. LiveApplication only logs the package, while
     * CloudOriginApplication turns it into cloud statistics.
     */
    void pushStatData(IStatPackage statPackage);

    void onVideoStreamEvent(IStreamEvent streamEvent);

    void onStatTimerEvent(StatEventType type);

    /**
     * authData may be null. LiveApplication then refuses whenever authorization is on, and
     * CloudOriginApplication does not look at it.
     */
    boolean makePublishAuthorization(AuthData authData, String streamKey, String ipAddress);

    boolean isTokenValid(String viewerToken, String viewerIP);

    RTMPControllerSettings getRTMPControllerSettings();

    SecureStreamSettings getSecuritySettings();

    MP4MuxerSettings getMP4MuxerSettings();

    DVRSettings getDvrSettings();

    RecordingSettings getRecordingSettings();

    LiveTranscodingSettings getLiveTranscoderSettings();

    void notifyAwaitingConnections(INotification notification);

    /**
     * Outputs in this list are told of changes through notifyAwaitingConnections;
     * removeFromWaitingList takes one out again.
     */
    void addToAwaitingList(IOutputPipeline element);

    void removeFromWaitingList(IOutputPipeline element);

    /**
     * In the shown implementations, delete stops the application's timers and shuts its streams
     * down.
     */
    void delete();
}
