/*
 * Keeps a process-wide map from string keys to HLSControlHarness objects. One lock guards
 * creation, adding, lookup and removal, so any thread can use it.
 */
package com.nordara.storm.controller;

import com.nordara.storm.streaming.pipeline.harness.HLSControlHarness;

import java.util.HashMap;

public class HLSController {
    private static HashMap<String, HLSControlHarness> linkingMap;
    private static final Object lock = new Object();

    /**
     * Must run before addLink, getLink or removeLink, which would otherwise use a null map;
     * calling it again keeps the existing map.
     */
    public static void initialize(){
        synchronized (lock) {
            if(linkingMap == null){
                linkingMap = new HashMap<>();
            }
        }
    }

    public static void addLink(String key, HLSControlHarness hlsControlHarness){
        synchronized (lock) {
            linkingMap.put(key, hlsControlHarness);
        }
    }

    /**
     * Returns null for a key that was never added or has been removed.
     */
    public static HLSControlHarness getLink(String key){
        synchronized (lock) {
            return linkingMap.get(key);
        }
    }

    public static void removeLink(String key){
        synchronized (lock) {
            linkingMap.remove(key);
        }
    }
}
