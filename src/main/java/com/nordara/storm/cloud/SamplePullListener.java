/*
 * Prints the stream key to standard output when a pull stream is added or removed.
 */
package com.nordara.storm.cloud;

import com.nordara.storm.cloud.models.IPullListener;

public class SamplePullListener implements IPullListener {
    @Override
    public void onAdd(ResourceWrapper resourceWrapper) {
        System.out.println("New pull: "+resourceWrapper.getStreamKey());
    }

    @Override
    public void onRemove(String streamKey) {
        System.out.println("Remove pull: "+streamKey);
    }
}
