/*
 * Declares an interface with no members, so it requires nothing of implementers.
 */
package com.nordara.storm.streaming.pipeline.buffer;

public interface IMediaBuffer {

}
