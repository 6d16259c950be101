/*
 * Holds the cached cloud and stream for one stream key, together with the listeners watching it.
 * Each update or remove overload changes one part (stream, cloud, theme, source or target), stamps
 * lastUpdate, and calls listeners through a copy of the list so a listener may add or remove
 * itself during a callback. lastUpdate and the listener count are what
 * CloudService.cleanOldResources reads to decide whether to drop the wrapper.
 */
package com.nordara.storm.cloud;

import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.ICloudChangeListener;
import com.nordara.storm.cloud.models.Source;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.cloud.models.Target;
import com.nordara.storm.cloud.models.Theme;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;

public class ResourceWrapper {
    private Cloud cloud;
    private Stream stream;
    /**
     * Accessed here without any locking.
     */
    private ArrayList<ICloudChangeListener> listeners = new ArrayList<>();
    /**
     * Starts at creation time, so a new wrapper counts as fresh for the cleanup window.
     */
    private long lastUpdate = System.currentTimeMillis();
    private String streamKey;

    /**
     * Leaves cloud and stream null; most stream-based overloads check for a null stream, but
     * updateResource(Stream) calls methods on it directly.
     */
    public ResourceWrapper(String streamKey){
        this.streamKey = streamKey;
    }

    public ResourceWrapper(Cloud cloud, Stream stream, String streamKey){
        this.cloud = cloud;
        this.stream = stream;
        this.streamKey = streamKey;
    }

    public void updateResource(Stream newStream){
        boolean isStreamUpdated, isThemeUpdated, areTargetsUpdated, isSourceUpdated;

        // Needs a current stream; the flags are computed before the assignment below, because
        // afterwards getStream() returns newStream.
        isStreamUpdated = !getStream().equals(newStream);

        // Both null gives no change, exactly one null gives a change, otherwise equals decides.
        if(getStream().getTheme() == null && newStream.getTheme() == null) isThemeUpdated = false;
        else if(getStream().getTheme() == null || newStream.getTheme() == null) isThemeUpdated = true;
        else isThemeUpdated = !getStream().getTheme().equals(newStream.getTheme());

        if(getStream().getSource() == null && newStream.getSource() == null) isSourceUpdated = false;
        else if(getStream().getSource() == null || newStream.getSource() == null) isSourceUpdated = true;
        else isSourceUpdated = !getStream().getSource().equals(newStream.getSource());

        // isEqualCollection ignores order, so targets [A, B] against [B, A] count as unchanged.
        areTargetsUpdated = !CollectionUtils.isEqualCollection(getStream().getTargets(), newStream.getTargets());

        stream = newStream;
        lastUpdate = System.currentTimeMillis();

        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<ICloudChangeListener>(listeners);
        if(isStreamUpdated){
            for(ICloudChangeListener listener:listenersCopy){
                listener.onCloudUpdate(getStream());
            }
        }
        if(isThemeUpdated){
            for(ICloudChangeListener listener:listenersCopy){
                listener.onCloudUpdate(getStream().getTheme());
            }
        }
        if(isSourceUpdated){
            for(ICloudChangeListener listener:listenersCopy){
                listener.onCloudUpdate(getStream().getSource());
            }
        }
        if(areTargetsUpdated){
            for(ICloudChangeListener listener:listenersCopy){
                listener.onCloudUpdate(getStream().getTargets());
            }
        }
    }

    public void updateResource(Cloud newCloud){
        this.cloud = newCloud;
        lastUpdate = System.currentTimeMillis();

        for(ICloudChangeListener listener:new ArrayList<>(listeners)){
            listener.onCloudUpdate(cloud);
        }
    }

    public void updateResource(Theme theme){
        // With no stream the theme is dropped, yet listeners are still called, with a null stream.
        if(this.stream != null){
            getStream().setTheme(theme);
        }
        lastUpdate = System.currentTimeMillis();

        for(ICloudChangeListener listener:new ArrayList<>(listeners)){
            listener.onCloudUpdate(stream);
            listener.onCloudUpdate(theme);
        }
    }

    public void updateResource(Source source){
        if(stream == null){
            return;
        }
        getStream().setSource(source);
        lastUpdate = System.currentTimeMillis();

        for(ICloudChangeListener listener:new ArrayList<>(listeners)){
            listener.onCloudUpdate(stream);
            listener.onCloudUpdate(source);
        }
    }

    public void updateResource(Target target){
        if(stream == null){
            return;
        }
        if(getStream().getTargets() == null){
            return;
        }
        // Replaces the first target with a matching id in place; with no match nothing changes and
        // lastUpdate is not stamped.
        for(int i = 0; i < getStream().getTargets().size(); i++){
            if(getStream().getTargets().get(i).getId().equals(target.getId())) {
                getStream().getTargets().set(i, target);
                lastUpdate = System.currentTimeMillis();

                for(ICloudChangeListener listener:new ArrayList<>(listeners)){
                    listener.onCloudUpdate(stream);
                    listener.onCloudUpdate(target);
                }
                return;
            }
        }
    }

    public void addListener(ICloudChangeListener listener){
        listeners.add(listener);
    }

    public void removeListener(ICloudChangeListener listener){
        listeners.remove(listener);
    }

    public void removeResource(Stream s){
        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<ICloudChangeListener>(listeners);
        for(ICloudChangeListener listener:listenersCopy){
            // Listeners are called before the stream is cleared, so they can still read it through
            // getStream.
            listener.onCloudRemove(s);
        }
        stream = null;
        lastUpdate = System.currentTimeMillis();
    }

    public void removeResource(Source s){
        if(stream == null){
            return;
        }
        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<ICloudChangeListener>(listeners);
        for(ICloudChangeListener listener:listenersCopy){
            listener.onCloudRemove(s);
        }
        stream.setSource(null);
        lastUpdate = System.currentTimeMillis();
    }

    public void removeResource(Target t){
        if(stream == null){
            return;
        }
        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<ICloudChangeListener>(listeners);
        for(ICloudChangeListener listener:listenersCopy){
            listener.onCloudRemove(t);
        }
        // removeIf drops every target with this id, not just the first.
        stream.getTargets().removeIf(target -> target.getId().equals(t.getId()));
        lastUpdate = System.currentTimeMillis();
    }

    public void removeResource(Theme t){
        if(stream == null){
            return;
        }
        ArrayList<ICloudChangeListener> listenersCopy = new ArrayList<ICloudChangeListener>(listeners);
        // Unlike the other removes, the fields are cleared before listeners run, so they see the
        // stream without a theme.
        stream.setThemeId(null);
        stream.setTheme(null);
        for(ICloudChangeListener listener:listenersCopy){
            listener.onCloudRemove(t);
        }
        lastUpdate = System.currentTimeMillis();
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public Stream getStream() {
        return stream;
    }

    public Cloud getCloud() {
        return cloud;
    }

    /**
     * Returns the live list, which cleanOldResources checks for emptiness.
     */
    public ArrayList<ICloudChangeListener> getListeners() {
        return listeners;
    }
}
