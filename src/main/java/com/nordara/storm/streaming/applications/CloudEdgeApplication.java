/*
 * An application that reports CLOUD_EDGE and otherwise does nothing: each overridden query returns
 * null, false or 0, and each command is ignored. The constructor discards its arguments and
 * implicitly calls the empty superclass constructor. That leaves settings, name, the stream map
 * and the awaiting list null, so inherited methods that are not overridden see those nulls; for
 * example, getName() returns null.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.configs.app.DVRSettings;
import com.nordara.storm.configs.app.MP4MuxerSettings;
import com.nordara.storm.configs.app.RecordingSettings;
import com.nordara.storm.configs.app.SecureStreamSettings;
import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.stream.VideoStream;

import java.util.ArrayList;

public class CloudEdgeApplication extends AbstractApplication implements IApplication {

    /**
     * All six arguments are dropped; nothing is stored and the superclass fields stay unset.
     */
    public CloudEdgeApplication(String name, SecureStreamSettings securitySettings, DVRSettings dvrSettings,
            RTMPControllerSettings rtmpControllerSettings, RecordingSettings recordingSettings,
            MP4MuxerSettings mp4MuxerSettings) {

    }

    @Override
    public void pushStatData(IStatPackage statPackage) {
        // Intentionally Ignored
    }

    @Override
    public int getViewerConnectionCount() {
        // Reports no viewers without touching the unset stream map.
        return 0;
    }

    @Override
    public VideoStream getStreamByStreamKey(String streamKey) {
        // Intentionally Ignored
        return null;
    }

    @Override
    public VideoStream getOrCreateStreamByStreamKey(String streamKey) {
        // Intentionally Ignored
        return null;
    }

    @Override
    public VideoStream createStreamByStreamKey(String streamName) {
        // Intentionally Ignored
        return null;
    }

    @Override
    public VideoStream createStreamByStreamKey(String streamName, boolean autoRemovable) {
        // Intentionally Ignored
        return null;
    }

    @Override
    public boolean removeStreamByStreamKey(String streamName) {
        // Intentionally Ignored
        return false;
    }

    /**
     * Refuses every publish request.
     */
    @Override
    public boolean makePublishAuthorization(AuthData authData, String streamKey, String ipAddress) {
        // Intentionally Ignored
        return false;
    }

    @Override
    public RTMPControllerSettings getRTMPControllerSettings() {
        // Intentionally Ignored
        return null;
    }

    @Override
    public SecureStreamSettings getSecuritySettings() {
        // Intentionally Ignored
        return null;
    }

    @Override
    public MP4MuxerSettings getMP4MuxerSettings() {
        // Intentionally Ignored
        return null;
    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    @Override
    public ArrayList<IStreamPipeline> getStreamList() {
        // Intentionally Ignored
        return null;
    }

    @Override
    public DVRSettings getDvrSettings() {
        // Intentionally Ignored
        return null;
    }

    @Override
    public RecordingSettings getRecordingSettings() {
        // Intentionally Ignored
        return null;
    }

    /**
     * Rejects every viewer token, since no security settings exist here to check it against.
     */
    @Override
    public boolean isTokenValid(String viewerToken, String viewerIP) {
        // Intentionally Ignored
        return false;
    }

    @Override
    public ApplicationType getApplicationType() {
        return ApplicationType.CLOUD_EDGE;
    }

    /**
     * The inherited removal flags are never set, so isRemoving and isRemoved stay false.
     */
    @Override
    public void delete() {
        // Intentionally Ignored

    }

    /**
     * Ticks from an inherited startTimer still fire every two seconds but do nothing.
     */
    @Override
    public void onStatTimerEvent(StatEventType type) {
        // Intentionally Ignored

    }

    @Override
    public ArrayList<IStreamPipeline> getVideoStreamList() {
        // Intentionally Ignored
        return null;
    }

    @Override
    public int getStreamCount() {
        // Reports zero streams regardless of anything added through inherited methods.
        return 0;
    }
}
