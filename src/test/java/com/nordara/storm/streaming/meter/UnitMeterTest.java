/*
 * Feeds a meter received bytes across two timer ticks about a second apart. It checks that the
 * reported bandwidth is the bytes of the latest second.
 */
package com.nordara.storm.streaming.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnitMeterTest {

    /**
     * Two ticks a second apart close two cells of 1000 bytes; the second second's bytes are the
     * rate, not both cells over the one interval between them.
     */
    @Test
    void bandwidthIsBytesPerSecond() throws InterruptedException {
        UnitMeter meter = new UnitMeter();
        meter.addReceivedBytes(1000);
        meter.onTimerNotify();
        // The sleep makes the second tick close a cell that spans about one second.
        Thread.sleep(1000);
        meter.addReceivedBytes(1000);
        meter.onTimerNotify();

        assertEquals(1000, meter.getBandwidth());
    }
}
