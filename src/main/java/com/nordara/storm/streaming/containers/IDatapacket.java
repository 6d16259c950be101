/*
 * Empty marker interface; it declares no methods for implementers.
 */
package com.nordara.storm.streaming.containers;

public interface IDatapacket {

}
