/*
 * Ties a ResourceWrapper to a PullResourceChangeListener. The constructor creates the listener
 * with a back-reference to this object and registers it on the wrapper, and remove unregisters it
 * from whichever wrapper the field holds at that moment. Call remove once the resource is dropped,
 * or the listener stays registered on the wrapper.
 */
package com.nordara.storm.cloud.models;

import com.nordara.storm.cloud.ResourceWrapper;

public class PullResource {
    private ResourceWrapper resourceWrapper;
    private PullResourceChangeListener listener;

    public PullResource(ResourceWrapper resourceWrapper) {
        this.resourceWrapper = resourceWrapper;
        this.listener = new PullResourceChangeListener(this);
        resourceWrapper.addListener(this.listener);
    }

    public void remove(){
        this.resourceWrapper.removeListener(this.listener);
    }

    public ResourceWrapper getResourceWrapper() {
        return resourceWrapper;
    }

    public void setResourceWrapper(ResourceWrapper resourceWrapper) {
        this.resourceWrapper = resourceWrapper;
    }

    public PullResourceChangeListener getListener() {
        return listener;
    }

    public void setListener(PullResourceChangeListener listener) {
        this.listener = listener;
    }
}
