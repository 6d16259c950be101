/*
 * Tracks received bandwidth over two windows by feeding every byte count into both a short and a
 * long UnitMeter. Callers add bytes as they arrive and must call onTimerNotify periodically, since
 * each tick closes one cell in both meters and the bandwidth getters average over those cells. The
 * short meter supplies the current bandwidth and the delta count; the long one supplies the
 * average and the running total.
 */
package com.nordara.storm.streaming.meter;

public class BandwidthMeter {

    public static final int DEFAULT_SHORT_CELL_COUNT = 5;
    public static final int DEFAULT_LONG_CELL_COUNT = 10;

    private UnitMeter shortUnitMeter;

    private UnitMeter longUnitMeter;

    public BandwidthMeter(int totalShortCellCount, int totalLongCellCount) {
        shortUnitMeter = new UnitMeter(totalShortCellCount);
        longUnitMeter = new UnitMeter(totalLongCellCount);
    }

    public BandwidthMeter() {
        this(DEFAULT_SHORT_CELL_COUNT, DEFAULT_LONG_CELL_COUNT);
    }

    public void addReceivedBytes(long receivedBytes) {
        this.shortUnitMeter.addReceivedBytes(receivedBytes);
        this.longUnitMeter.addReceivedBytes(receivedBytes);
    }

    /**
     * Reads and resets the short meter's delta counter, so two callers polling it would split the
     * bytes between them.
     */
    public long getStashedDeltaBytesCount() {
        return this.shortUnitMeter.getStashedBytesCount();
    }

    public void onTimerNotify() {
        this.shortUnitMeter.onTimerNotify();
        this.longUnitMeter.onTimerNotify();
    }

    public long getCurrentBandwidth() {
        return this.shortUnitMeter.getBandwidth();
    }

    public long getAverageBandwidth() {
        return this.longUnitMeter.getBandwidth();
    }

    public long getTotalBytesReceived() {
        return this.longUnitMeter.getTotalBytesReceived();
    }

    /**
     * Resets the byte counters but keeps the recorded cells, so bandwidth reads still reflect
     * earlier ticks.
     */
    public void clear() {
        this.shortUnitMeter.clear();
        this.longUnitMeter.clear();
    }

    public void destroy() {
        if (this.shortUnitMeter != null)
            this.shortUnitMeter.destroy();

        if (this.longUnitMeter != null)
            this.longUnitMeter.destroy();
    }
}
