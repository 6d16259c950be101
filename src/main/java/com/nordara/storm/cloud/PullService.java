/*
 * Tracks published streams whose source type is PULL, keyed by stream key, and tells one
 * IPullListener when entries appear or go. initialize stores the listener and loads the current
 * set from the cloud API, reporting each through onAdd; afterwards add and remove adjust the map
 * as streams change. Each PullResource wraps the same ResourceWrapper that CloudService caches.
 */
package com.nordara.storm.cloud;

import com.nordara.storm.cloud.exceptions.ResourceNotFoundException;
import com.nordara.storm.cloud.models.IPullListener;
import com.nordara.storm.cloud.models.PullResource;
import com.nordara.storm.cloud.models.Stream;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PullService {
    private static IPullListener listener;
    /**
     * Replaced as a whole by fetchPublishedPullingStreams during initialize.
     */
    private static ConcurrentHashMap<String, PullResource> list = new ConcurrentHashMap<>();

    public static void initialize(IPullListener listener) throws Exception {
        PullService.listener = listener;
        fetchPublishedPullingStreams();
    }

    /**
     * The AtomicBoolean lets the lambda report that it built the resource, since a lambda cannot assign a local.
     * onAdd is called after computeIfAbsent returns, so listener work runs outside the map update.
     */
    public static void add(Stream stream) throws Exception {
        AtomicBoolean added = new AtomicBoolean(false);
        // A key already present leaves the map untouched and added stays false, so onAdd fires
        // once per key.
        list.computeIfAbsent(stream.getStreamKey(), k -> {
            try {
                PullResource pullResource = new PullResource(CloudService.getStream(stream.getStreamKey()));
                added.set(true);
                return pullResource;
            } catch (ResourceNotFoundException e) {

            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        });
        if(added.get()) {
            listener.onAdd(list.get(stream.getStreamKey()).getResourceWrapper());
        }
    }

    public static void remove(String streamKey){
        PullResource pullResource =  list.get(streamKey);
        if(pullResource != null) {
            pullResource.getResourceWrapper();
            // The resource is released before the map entry is dropped and the listener is told.
            pullResource.remove();
            list.remove(streamKey);

            listener.onRemove(streamKey);
        }
    }

    public static void streamUpdated(Stream stream){
        // Streams that fail this test are not removed from the list here.
        if(stream.getSourceType().equals("PULL") && stream.isPublished()){
            try {
                add(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void fetchPublishedPullingStreams() throws Exception {
        list = CloudService.fetchPublishedPullingStreams();
        for (String key: list.keySet()){
            // Every loaded entry is reported through onAdd.
            listener.onAdd(list.get(key).getResourceWrapper());
        }
    }

    public static void print(){
        System.out.println("List:");
        for (String key: list.keySet()){
            System.out.println(key);
        }
    }
}
