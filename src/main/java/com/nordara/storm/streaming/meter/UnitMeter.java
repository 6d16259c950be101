/*
 * Measures byte throughput with a ring of time-stamped cells. addReceivedBytes adds to a running
 * total, a per-tick stash and a delta counter; each onTimerNotify moves the stash into the next
 * cell, wrapping round the fixed-size array. getBandwidth sums the filled cells and divides by the
 * seconds they span, giving bytes per second. Counter and cell updates go through one lock object,
 * and destroy disables the meter for good.
 */
package com.nordara.storm.streaming.meter;

public class UnitMeter {

    public static final int DEFAULT_CELL_COUNT = 100;

    private int totalCellCount;
    private volatile long totalBytesCount = 0;
    private volatile long stashedBytesCount = 0;
    /**
     * Separate from stashedBytesCount: only getStashedBytesCount resets it, so it counts bytes
     * since the last read rather than since the last tick.
     */
    private volatile long stashedDeltaBytesCount = 0;

    /**
     * Index of the next cell to write; it runs from 0 up to totalCellCount and is reset to 0 just
     * before a write once it reaches the count.
     */
    private volatile int pointer = 0;

    private TimeStashedValue[] dataCells;

    private long firstAddTime = 0;
    private long lastAddTime = 0;

    private boolean isRemoved = false;

    private Object synchronizeObject = new Object();

    public UnitMeter(int totalCellCount) {
        this.totalCellCount = totalCellCount;
        this.dataCells = new TimeStashedValue[this.totalCellCount];
    }

    public UnitMeter() {
        this(DEFAULT_CELL_COUNT);
    }

    public void addReceivedBytes(long receivedBytes) {
        if (isRemoved) {
            return;
        }

        synchronized (synchronizeObject) {
            long now = System.currentTimeMillis();

            if (this.firstAddTime == 0)
                this.firstAddTime = now;

            if (this.lastAddTime == 0)
                this.lastAddTime = now;

            // The three counters grow together but reset apart: the total only through clear, the
            // stash on each tick, and the delta on each read.
            this.totalBytesCount += receivedBytes;
            this.stashedBytesCount += receivedBytes;
            this.stashedDeltaBytesCount += receivedBytes;
        }
    }

    public long getStashedBytesCount() {
        long tempValue;

        synchronized (synchronizeObject) {
            tempValue = this.stashedDeltaBytesCount;
            this.stashedDeltaBytesCount = 0;
        }
        return tempValue;
    }

    public void onTimerNotify() {
        synchronized (synchronizeObject) {
            if (isRemoved) {
                return;
            }

            // Wraps before writing: with 5 cells the pointer writes 0 to 4, then at 5 goes back to
            // 0 and overwrites the oldest cell.
            if (this.pointer + 1 > this.totalCellCount) {
                this.pointer = 0;
            }

            // The cell is stamped with the tick time, not the time of the adds, so cell spacing
            // follows the caller's timer interval.
            this.dataCells[this.pointer] = new TimeStashedValue(System.currentTimeMillis(), this.stashedBytesCount);

            this.stashedBytesCount = 0;

            this.pointer++;
        }
    }

    public long getBandwidth() {
        TimeStashedValue[] copyArray;

        synchronized (synchronizeObject) {
            if (isRemoved) {
                return 0;
            }

            // Cloned under the lock so the summing loop runs unlocked; onTimerNotify replaces cell
            // objects instead of changing them, so the copied cells stay consistent.
            copyArray = this.dataCells.clone();
        }

        long startTime = 0;
        long endTime = 0;
        long sumValue = 0;
        long cellCount = 0;

        // Slots stay null until the ring first fills, so early readings average over fewer cells;
        // after wrapping the cells are out of time order, so the earliest and latest stamps are
        // found by scanning every cell.
        for (int i = 0; i < copyArray.length; i++) {
            if (copyArray[i] != null) {
                cellCount++;
                if (startTime == 0)
                    startTime = copyArray[i].timeStamp;

                if (startTime > copyArray[i].timeStamp)
                    startTime = copyArray[i].timeStamp;

                if (endTime == 0)
                    endTime = copyArray[i].timeStamp;

                if (endTime < copyArray[i].timeStamp)
                    endTime = copyArray[i].timeStamp;

                sumValue += copyArray[i].value;
            }
        }

        // Truncates to whole seconds. N cells span N-1 intervals, so one cell's share is left
        // out: five ticks 1000 ms apart with 1000 bytes each give 5000*4/5/4 = 1000. A single
        // cell, or any span under 1000 ms, yields 0.
        long timeDiff = (endTime - startTime) / 1000;

        return (timeDiff == 0 || sumValue == 0) ? 0 : sumValue * (cellCount - 1) / cellCount / timeDiff;
    }

    public long getTotalBytesReceived() {
        return this.totalBytesCount;
    }

    /**
     * One tick's worth of bytes and the time of that tick.
     */
    public class TimeStashedValue {
        public long timeStamp;
        public long value;

        public TimeStashedValue(long timeStamp, long value) {
            this.timeStamp = timeStamp;
            this.value = value;
        }
    }

    /**
     * Leaves dataCells untouched, so getBandwidth keeps reporting from cells recorded before the
     * clear.
     */
    public void clear() {
        totalBytesCount = 0;
        stashedBytesCount = 0;
        stashedDeltaBytesCount = 0;
    }

    /**
     * Afterwards onTimerNotify does nothing, getBandwidth returns 0 and adds are dropped, so the
     * nulled cell array is never read.
     */
    public void destroy() {
        synchronized (synchronizeObject) {
            this.isRemoved = true;

            this.dataCells = null;
        }
    }
}
