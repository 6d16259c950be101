package com.nordara.storm.cloud.models;

import com.nordara.storm.cloud.ResourceWrapper;

/**
 * onAdd receives the wrapped resource; onRemove identifies it only by its stream key.
 */
public interface IPullListener {
    void onAdd(ResourceWrapper resourceWrapper);
    void onRemove(String streamKey);
}
