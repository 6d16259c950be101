/*
 * Collects transcoder presets in insertion order together with the ffmpeg path and command
 * strings, and looks up a preset by name.
 */
package com.nordara.storm.configs;

import java.util.Vector;

public class TranscoderSettings {
    private Vector<TranscoderPresetItem> presets = new Vector<>();
    private String ffmpegPath;
    private String ffmpegCommand;

    public TranscoderSettings() {
    }

    public void addPreset(TranscoderPresetItem item) {
        presets.add(item);
    }

    public Vector<TranscoderPresetItem> getPresets() {
        return presets;
    }

    public void setFFMPEGCommand(String command) {
        this.ffmpegCommand = command;
    }

    public String getFFMPEGCommand() {
        return ffmpegCommand;
    }

    public String getFFMPEGPath() {
        return ffmpegPath;
    }

    public void setFFMPEGPath(String path) {
        ffmpegPath = path;
    }

    /**
     * Returns the first preset whose name equals the argument, so a later preset with a duplicate
     * name is never returned. Returns null when nothing matches or the list is empty.
     */
    public TranscoderPresetItem getPresetByName(String presetName) {
        if (presets.size() > 0) {

            for (int i = 0; i < presets.size(); i++) {
                if (presets.get(i).getName().equals(presetName)) {
                    return presets.get(i);
                }
            }
        }
        return null;
    }
}
