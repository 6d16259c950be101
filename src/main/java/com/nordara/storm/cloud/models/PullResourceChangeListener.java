/*
 * Reacts to cloud events for one pulled resource by asking PullService to drop it. The key comes
 * from the stream in the owning PullResource's wrapper, not from the event's argument. Updates to
 * the cloud, sources, targets and themes are ignored.
 */
package com.nordara.storm.cloud.models;

import com.nordara.storm.cloud.PullService;

import java.util.ArrayList;

public class PullResourceChangeListener implements ICloudChangeListener {
    private PullResource pullResource;

    public PullResourceChangeListener(PullResource pullResource) {
        this.pullResource = pullResource;
    }

    @Override
    public void onCloudUpdate(Cloud cloud) {

    }

    @Override
    public void onCloudUpdate(Stream stream) {
        // Removes the resource when the stream is no longer a PULL source or is unpublished; for
        // example, a published stream whose source type changes to any other value is dropped.
        if(!stream.getSourceType().equals("PULL") || !stream.isPublished()){
            PullService.remove(pullResource.getResourceWrapper().getStream().getStreamKey());
        }
    }

    @Override
    public void onCloudRemove(Stream stream) {
        PullService.remove(pullResource.getResourceWrapper().getStream().getStreamKey());
    }

    @Override
    public void onCloudUpdate(Source source) {

    }

    @Override
    public void onCloudRemove(Source source) {
        PullService.remove(pullResource.getResourceWrapper().getStream().getStreamKey());
    }

    @Override
    public void onCloudUpdate(ArrayList<Target> targets) {

    }

    @Override
    public void onCloudUpdate(Target target) {

    }

    @Override
    public void onCloudRemove(Target target) {

    }

    @Override
    public void onCloudUpdate(Theme theme) {

    }

    @Override
    public void onCloudRemove(Theme theme) {

    }
}
