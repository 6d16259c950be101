package com.nordara.storm.cloud.models;

import com.nordara.storm.cloud.ResourceWrapper;

/**
 * onAdd receives the wrapped resource; onRemove identifies it only by a stream string.
 */
public interface IPullListener {
    void onAdd(ResourceWrapper pullResource);
    void onRemove(String stream);
}
