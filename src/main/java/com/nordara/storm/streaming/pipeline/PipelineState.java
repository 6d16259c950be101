/*
 * Harnesses compare against these values to decide when media may flow; for example, media is
 * delivered only in PUBLISHED.
 */
package com.nordara.storm.streaming.pipeline;

/**
 * States of sources, streams and outputs. The names are sent to players, so they stay as they are.
 */
public enum PipelineState {
    INITIALIZED, NOT_CONNECTED, CONNECTING, CONNECTED, AWAITING, PUBLISHED, UNPUBLISHED, NOT_PUBLISHED, HIBERNATED,
    CLOSING, CLOSED, ERROR, NOT_FOUND, AUTHORIZATION_FAILED, TERMINATED, ENDED
}
