/*
 * Immutable set of four thread counts, one each for reader, transport, worker and writer threads,
 * fixed in the constructor. No range check is made, so counts are returned exactly as given.
 */
package com.nordara.storm.configs;

public class ThreadSettings {
    private final int readerThreadCount;
    private final int transportThreadCount;
    private final int workerThreadCount;
    private final int writerThreadCount;

    public ThreadSettings(int readerThreadCount, int transportThreadCount, int workerThreadCount, int writerThreadCount) {
        this.readerThreadCount = readerThreadCount;
        this.transportThreadCount = transportThreadCount;
        this.workerThreadCount = workerThreadCount;
        this.writerThreadCount = writerThreadCount;
    }

    public int getReaderThreadCount() {
        return readerThreadCount;
    }

    public int getTransportThreadCount() {
        return transportThreadCount;
    }

    public int getWorkerThreadCount() {
        return workerThreadCount;
    }

    public int getWriterThreadCount() {
        return writerThreadCount;
    }
}
