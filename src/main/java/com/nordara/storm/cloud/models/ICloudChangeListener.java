/*
 * Callback contract for changes to a cloud and its streams, sources, targets and themes; the
 * overload is picked by the argument's static type, and only targets have a whole-list update.
 */
package com.nordara.storm.cloud.models;

import java.util.ArrayList;

public interface ICloudChangeListener {
    void onCloudUpdate(Cloud cloud);

    void onCloudUpdate(Stream stream);
    void onCloudRemove(Stream stream);

    void onCloudUpdate(Source source);
    void onCloudRemove(Source source);

    void onCloudUpdate(ArrayList<Target> targets);
    void onCloudUpdate(Target target);
    void onCloudRemove(Target target);

    void onCloudUpdate(Theme theme);
    void onCloudRemove(Theme theme);
}
