/*
 * Empty marker interface: it declares no methods, so implementing it adds only a type.
 */
package com.nordara.storm.streaming.pipeline;

public interface IVideoStream {
}
