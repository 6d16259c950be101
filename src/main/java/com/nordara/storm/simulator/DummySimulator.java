/*
 * Load generator that keeps published streams supplied with simulated viewers. The constructor
 * starts its own thread, so creating the object starts the loop at once. Each pass takes a copy of
 * the application's stream list. For each stream that is PUBLISHED and below targetViewers, it
 * spawns batchSize playback harnesses, then sleeps a minute. Harnesses report back through
 * onDummyDeath, which lowers the live dummy counter that also numbers new harnesses.
 */
package com.nordara.storm.simulator;

import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.DummyPlaybackHarness;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class DummySimulator implements Runnable {

    private final int SLEEP_TIME = 60;
    private final int TEST_DURATION = 60;


    private AtomicInteger dummiesCounter = new AtomicInteger();
    private IApplication application;

    private int targetViewers;
    private int minLifespan;
    private int batchSize;
    private int maxLifespan;

    private boolean isDeleted = false;
    private long startTime = 0;
    private long endTime = 0;


    private BandwidthMeter bwMeter;


    public DummySimulator(IApplication app, int targetViewers, int batchSize, int minLifespan, int maxLifespan) {
        this.application = app;
        this.targetViewers = targetViewers;
        this.batchSize = batchSize;
        this.minLifespan = minLifespan;
        this.maxLifespan = maxLifespan;
        this.bwMeter = new BandwidthMeter();

        this.startTime = System.currentTimeMillis();
        // 3,600,000 ms times 60 gives 216,000,000 ms, so endTime is 60 hours after construction.
        this.endTime = startTime + (60 * 60 * 1000) * TEST_DURATION;

        Thread thread = new Thread(this);
        thread.start();
    }

    public BandwidthMeter getBWMeter() {
        return this.bwMeter;
    }

    public void displayInfo() {

        System.out.println("*============================================*");
        System.out.println("Total Bytes Received: " + bwMeter.getTotalBytesReceived());
        System.out.println("Average Bandwidth: " + bwMeter.getAverageBandwidth());
        System.out.println("Current Bandwidth: " + bwMeter.getCurrentBandwidth());
        System.out.println("*============================================*");
    }

    public void onDummyDeath(DummyPlaybackHarness dummy) {
        dummiesCounter.decrementAndGet();
    }

    @Override
    public void run() {

        while (true) {

            // The loop exits only once isDeleted is true.
            if (isDeleted == true) {
                break;
            }

            ArrayList<IStreamPipeline> streamList = application.getStreamList();

            for (int i = 0; i < streamList.size(); i++) {
                IStreamPipeline videoStream = streamList.get(i);

                // The viewer count is checked once per pass, before a whole batch is added. A
                // stream at 9 of 10 viewers with batchSize 5 gets 5 more, reaching 14.
                if (videoStream.getState().equals(PipelineState.PUBLISHED)
                        && videoStream.getViewersOnlineCount() < targetViewers) {
                    for (int j = 0; j < batchSize; j++) {
                        Random random = new Random();
                        // nextInt(15) gives 0 to 14, so randomNumber is 3 to 17 and the lifespan
                        // passed below is 180 to 1020 seconds; for example, 7 gives 420.
                        int randomNumber = random.nextInt(15) + 3;

                        // incrementAndGet gives each harness the next number and raises the live
                        // count. onDummyDeath takes the count back down, so numbers can repeat
                        // after harnesses die.
                        DummyPlaybackHarness dummyPlayer = new DummyPlaybackHarness(dummiesCounter.incrementAndGet(),
                                this,
                                videoStream,
                                (randomNumber * 60));

                    }

                }
            }

            try {
                // Waits 60,000 ms between passes. An interrupt is swallowed and the loop goes on.
                Thread.sleep(1000 * SLEEP_TIME);
            } catch (Exception e) {

            }
        }
    }
}
