/*
 * Derives a track list from stream metadata. The audio codec ID and video codec are mapped to
 * four-character codec names, and one MP4Track is built per medium. The tracks are added to a list
 * whose indices serve as track IDs. The setters replace the list, the duration and each ID
 * independently, so a caller who swaps the list must also set matching IDs.
 */
package com.nordara.media.muxer.containers.mp4.metadata;

import com.nordara.media.muxer.MP4Track;
import com.nordara.storm.streaming.containers.StreamMetaData;

import java.util.ArrayList;
import java.util.List;

public class MP4Metadata {

    private List<MP4Track>                  tracks;
    private int                             duration;

    private int                             audioTrackID;
    private int                             videoTrackID;

    public MP4Metadata(final StreamMetaData streamMetaData) {

        /*Setup general.*/
        tracks                              = new ArrayList<MP4Track>();
        duration                            = (int)streamMetaData.getDuration();

        // -1 marks that no track of that kind has been added yet.
        audioTrackID                        = -1;
        videoTrackID                        = -1;

        /*Audio codec.*/
        int                                 audioCodecID = -1;
        int                                 videoCodecID = -1;
        String                              audioCodec   = null;
        String                              videoCodec   = null;

        // Audio codec IDs other than 10 and 2 leave audioCodec null and audioCodecID at -1.
        switch (streamMetaData.getAudioCodecID()) {
            case 10: audioCodecID = 10; audioCodec = "mp4a"; break;
            case 2:  audioCodecID = 2;  audioCodec = "mp3";  break;
        }

        /*Video codec.*/
        switch (streamMetaData.getVideoCodec()) {
            // Packs the characters 'h', 'v', 'c', '1' into one int, first character in the high byte.
            case HEVC_H265: videoCodecID = 'h'<<24|'v'<<16|'c'<<8|'1'; videoCodec = "hvc1"; break;
            // Any other video codec leaves videoCodec null and videoCodecID -1, yet the video
            // track below is still built and added with those values.
            case AVC_H264:  videoCodecID = 7; videoCodec = "avc1"; break;
        }

        /*Tracks.*/
        MP4Track atrack = new MP4Track(audioCodec, audioCodecID, "und",
                                       streamMetaData.getAudioSampleRate(),
                                       streamMetaData.getAudioSampleRate(),
                                       streamMetaData.getAudioChannels(),
                                       16);

        // Zeros fill the argument positions used only by audio.
        MP4Track vtrack = new MP4Track(videoCodec, videoCodecID, "und",
                                        streamMetaData.getVideoTimeScale(),
                                        0,//not used for video;
                                        0,
                                        0,
                                        streamMetaData.getFrameRate(),
                                        streamMetaData.getWidth(),
                                        streamMetaData.getHeight());
        // The video track is always added, the audio track only for a recognised codec. Track IDs
        // are list indices: video gets 0 and audio gets 1, or stays -1.
        if (vtrack != null) {
            videoTrackID = tracks.size();
            tracks.add(vtrack);
        }
        if (audioCodec != null) {
            audioTrackID = tracks.size();
            tracks.add(atrack);
        }
    }

    /**
     * Replaces the list without touching audioTrackID or videoTrackID, which keep the indices from
     * the old list.
     */
    public final void setTracks(final List<MP4Track> tracks) {
        this.tracks = tracks;
    }
    public final void setDuration(final int duration) {
        this.duration = duration;
    }
    public final void setAudioTrackID(final int audioTrackID) {
        this.audioTrackID = audioTrackID;
    }
    public final void setVideoTrackID(final int videoTrackID) {
        this.videoTrackID = videoTrackID;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it affect this object.
     */
    public final List<MP4Track> getMP4Tracks() {
        return tracks;
    }
    public final int getDuration() {
        return duration;
    }
    public final int getAudioTrackID() {
        return audioTrackID;
    }
    public final int getVideoTrackID() {
        return videoTrackID;
    }

}
