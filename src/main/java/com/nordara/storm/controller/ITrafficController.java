/*
 * Marker for controllers; its static initialize does nothing and is not inherited by implementers.
 */
package com.nordara.storm.controller;

import com.nordara.urlrouter.SmartRouter;

public interface ITrafficController {
    static void initialize(SmartRouter router){

    }
}
