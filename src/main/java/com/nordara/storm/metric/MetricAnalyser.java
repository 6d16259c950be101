/*
 * Samples process CPU load, used heap and the activity of the reader, worker and sender pools on a
 * fixed schedule, and logs warnings or errors when pool usage crosses 60, 85 or 95 percent.
 * initialize must run before anything else: it reads both intervals from Config, creates the
 * sample queues and starts two single-thread schedulers, one for the probes and one for the usage
 * report. Each metric feeds the same sample into a short series read as current and a long one
 * read as average. All state is static, written by the probe thread and read by the report thread
 * and the public getters.
 */
package com.nordara.storm.metric;

import com.sun.management.OperatingSystemMXBean;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.threads.SocketReadTask;
import com.nordara.sockets.util.NamedThreadFactory;
import com.nordara.storm.Config;
import com.nordara.storm.server.StormStreamingServer;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.utilities.ClosedQueue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetricAnalyser {

	/**
	 * Fallback intervals in seconds, used when a setting is absent or not an integer.
	 */
	private final static int DEFAULT_LOAD_PROBE_INTERVAL = 2;
	private final static int DEFAULT_LOAD_ANALYSE_INTERVAL = 5;

	private static int loadProbeInterval = 0;
	private static int loadAnalyseInterval = 0;

	@SuppressWarnings("unused")
	private final static boolean DISPLAY_REPORT_IN_CONSOLE = false;

	/**
	 * Usage thresholds in percent that createUsageReport compares pool usage against.
	 */
	private final static double WARN_USAGE_LEVEL = 60d;
	private final static double HIGHT_USAGE_LEVEL = 85d;
	private final static double CRITICAL_USAGE_LEVEL = 95d;

	private static Logger logger;

	// Storage.
	private static ClosedQueue cpuAverage;
	/**
	 * Current series are built with argument 2 and average series with 30; every probe adds its
	 * sample to both.
	 */
	private static ClosedQueue cpuCurrent;
	private static ClosedQueue memoryAverage;
	private static ClosedQueue memoryCurrent;

	private static ClosedQueue readerThreadCurrent;
	private static ClosedQueue readerThreadAverage;
	private static ClosedQueue workerThreadCurrent;
	private static ClosedQueue workerThreadAverage;
	private static ClosedQueue senderThreadCurrent;
	private static ClosedQueue senderThreadAverage;

	/**
	 * last* holds the cumulative completed-task count seen at the previous probe and delta* its
	 * increase since then. All start at 0, so the first delta equals the whole total so far.
	 */
	private static long lastReaderCompletedTaskCount = 0;
	private static long deltaReaderCompletedTaskCount = 0;
	private static long lastWorkerCompletedTaskCount = 0;
	private static long deltaWorkerCompletedTaskCount = 0;
	private static long lastSenderCompletedTaskCount = 0;
	private static long deltaSenderCompletedTaskCount = 0;

	/**
	 * Process CPU time and wall time at the previous CPU probe, both in nanoseconds; 0 before the
	 * first one.
	 */
	private static long lastCPUProbeCPUTime = 0;
	private static long lastCPUProbeNanoTime = 0;

	private static ScheduledExecutorService loadUpdateSchedule;
	private static ScheduledExecutorService loadReportSchedule;

	public static void initialize() {

		logger = LogManager.getLogger(MetricAnalyser.class);

		// Read the probe time - How many seconds before read and update
		// metrics.
		if (Config.getParameterSettings().getParameter("loadProbeInterval") != null) {
			// A missing or non-integer value falls back to the default; zero or negative values
			// pass through, and scheduleAtFixedRate then throws IllegalArgumentException for a
			// period below one.
			try {
				loadProbeInterval = Integer.parseInt(Config
						.getParameterSettings().getParameter(
								"loadProbeInterval"));
			} catch (NumberFormatException e) {
				loadProbeInterval = DEFAULT_LOAD_PROBE_INTERVAL;
			}
		} else {
			loadProbeInterval = DEFAULT_LOAD_PROBE_INTERVAL;
		}

		// Read the analyze time - How many seconds before generate a new
		// average metrics.
		if (Config.getParameterSettings().getParameter("loadAnalyseInterval") != null) {
			try {
				loadAnalyseInterval = Integer.parseInt(Config
						.getParameterSettings().getParameter(
								"loadAnalyseInterval"));
			} catch (NumberFormatException e) {
				loadAnalyseInterval = DEFAULT_LOAD_ANALYSE_INTERVAL;
			}
		} else {
			loadAnalyseInterval = DEFAULT_LOAD_ANALYSE_INTERVAL;
		}

		logger.info("Settings :: loadProbeInterval: " + loadProbeInterval
				+ " | loadAnalyseInterval: " + loadAnalyseInterval);

		// Prepare data Storage.
		cpuCurrent = new ClosedQueue(2);
		cpuAverage = new ClosedQueue(30);
		memoryCurrent = new ClosedQueue(2);
		memoryAverage = new ClosedQueue(30);

		// Threads
		readerThreadCurrent = new ClosedQueue(2);
		readerThreadAverage = new ClosedQueue(30);
		workerThreadCurrent = new ClosedQueue(2);
		workerThreadAverage = new ClosedQueue(30);
		senderThreadCurrent = new ClosedQueue(2);
		senderThreadAverage = new ClosedQueue(30);

		// Start the scheduler.
		startScheduler();
	}

	/**
	 * Each executor has one thread, so runs of the same task never overlap; a run that overruns
	 * its period makes the next one start late.
	 */
	private static void startScheduler() {
		// Schedulure the Data Update Task
		loadUpdateSchedule = Executors
				.newSingleThreadScheduledExecutor(new NamedThreadFactory(
						"MetricsScheduledExecutor"));
		Runnable loadUpdateTask = new Runnable() {
			@SuppressWarnings("unused")
			private final ArrayList<ISocketConnection> connections = new ArrayList<ISocketConnection>();

			public void run() {
				// The catch is needed because an exception escaping one run would cancel all later
				// runs of a fixed-rate task. A failure in the thread metrics keeps the CPU and
				// memory samples already taken in this probe.
				try {
					updateCPUMetrics();
					updateMemoryMetrics();
					updateThreadMetrics();
				} catch (Exception e) {
				}
			}
		};

		// Schedulure the Data Report Task
		loadReportSchedule = Executors
				.newSingleThreadScheduledExecutor(new NamedThreadFactory(
						"MetricsScheduledExecutor"));
		Runnable loadReportTask = new Runnable() {
			@SuppressWarnings("unused")
			private final ArrayList<ISocketConnection> connections = new ArrayList<ISocketConnection>();

			public void run() {
				// Same reason: the catch keeps the report scheduled after a failing run.
				try {
					createUsageReport();
				} catch (Exception e) {
				}
			}
		};

		// Schedule the task.
		loadUpdateSchedule.scheduleAtFixedRate(loadUpdateTask, 5,
				loadProbeInterval, TimeUnit.SECONDS);

		// Probes start after 5 seconds and the report after 30, so the series hold samples before
		// the first report; with defaults the probe repeats every 2 seconds and the report every
		// 5.
		loadReportSchedule.scheduleAtFixedRate(loadReportTask, 30,
				loadAnalyseInterval, TimeUnit.SECONDS);

	}

	private static void updateThreadMetrics() {

		// Counters.
		ArrayList<SocketReadTask> readerThreads = ThreadPoolManager
				.getReaderThreads();

		int runningReaderThreads = 0;
		int totalReaderThreads = readerThreads.size();

		for (int i = 0; i < totalReaderThreads; i++) {

			// A RUNNABLE reader is decoding, so it counts as active.
			if (readerThreads.get(i).getState().equals(Thread.State.RUNNABLE)) {
				runningReaderThreads++;
			}
		}

		// add current sample.
		readerThreadCurrent.add(runningReaderThreads);
		// Each pool's sample goes to both its current and average series.
		readerThreadAverage.add(runningReaderThreads);

		// getActiveThreadCount is read separately for each series, so the two samples can differ
		// if activity changes between the calls.
		workerThreadCurrent.add(ThreadPoolManager.getWorkerThreads()
				.getActiveThreadCount());
		workerThreadAverage.add(ThreadPoolManager.getWorkerThreads()
				.getActiveThreadCount());

		senderThreadCurrent.add(ThreadPoolManager.getSenderThreads()
				.getActiveThreadCount());
		senderThreadAverage.add(ThreadPoolManager.getSenderThreads()
				.getActiveThreadCount());

		int tempLastReaderCompletedTask = 0;
		// Sums getQueueInvokes over every socket unit for a cumulative reader count. If the sum
		// was 1200 at the previous probe and is 1500 now, the delta is 300, which
		// getReaderCompletedJobsPerSecond reports as 150 with a 2-second interval.
		for (int i=0;i<StormStreamingServer.getSocketUnits().size();i++){
			tempLastReaderCompletedTask += StormStreamingServer.getSocketUnits().get(i).getQueueInvokes();
		}
		
		deltaReaderCompletedTaskCount = tempLastReaderCompletedTask - lastReaderCompletedTaskCount;
		lastReaderCompletedTaskCount = tempLastReaderCompletedTask;

		// Worker and sender deltas come the same way from each pool's cumulative completed-job
		// count.
		deltaWorkerCompletedTaskCount = ThreadPoolManager.getWorkerThreads()
				.getCompletedJobCount() - lastWorkerCompletedTaskCount;
		lastWorkerCompletedTaskCount = ThreadPoolManager.getWorkerThreads()
				.getCompletedJobCount();

		deltaSenderCompletedTaskCount = ThreadPoolManager.getSenderThreads()
				.getCompletedJobCount() - lastSenderCompletedTaskCount;
		lastSenderCompletedTaskCount = ThreadPoolManager.getSenderThreads()
				.getCompletedJobCount();
	}

	/**
	 * Runs on the report thread and checks the reader, worker and sender pools independently, in
	 * that order.
	 */
	private static void createUsageReport() {

		// Levels.
		boolean readerThreadSaturated = false;
		boolean workerThreadSaturated = false;
		boolean senderThreadSaturated = false;

		// Report the reader thread pool usage based on Average.
		int readerPoolThreadCount = ThreadPoolManager.getReaderThreads().size();
		int readerAveragePoolActiveCount = (int) readerThreadAverage.getMean();
		int readerCurrentPoolActiveCount = (int) readerThreadCurrent.getMean();

		// Usage is the mean active count truncated to an int, times 100 over the pool size,
		// rounded to two decimals: a mean of 3.7 becomes 3, and 3 of 4 threads gives 75.0. The
		// division is in double, so a pool size of 0 gives NaN, rounded to 0, when nothing is
		// active, and otherwise Infinity, which lands above every threshold.
		double readerAverageUsagePercentage = Math
				.round((double) readerAveragePoolActiveCount * 100
						/ readerPoolThreadCount * 100d) / 100d;
		double readerCurrentUsagePercentage = Math
				.round((double) readerCurrentPoolActiveCount * 100
						/ readerPoolThreadCount * 100d) / 100d;

		// An average above 60 and up to 85 warns, and above 85 logs an error; an average of 90.0
		// logs the critical message.
		if (readerAverageUsagePercentage > WARN_USAGE_LEVEL && readerAverageUsagePercentage <= HIGHT_USAGE_LEVEL) {
			logger.warn("High Average ReaderThreadPool usage: "
					+ readerAverageUsagePercentage + "% ("
					+ readerAveragePoolActiveCount + " / "
					+ readerPoolThreadCount + ")");
		} else if (readerAverageUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("Critical Average ReaderThreadPool usage: "
					+ readerAverageUsagePercentage + "% ("
					+ readerAveragePoolActiveCount + " / "
					+ readerPoolThreadCount + ")");
		}

		// Current usage is checked apart from the average, so one report can log both an average
		// and a current message.
		if (readerCurrentUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("Critical Current ReaderThreadPool usage: "
					+ readerCurrentUsagePercentage + "% ("
					+ readerCurrentPoolActiveCount + " / "
					+ readerPoolThreadCount + ")");
		}

		if (readerCurrentUsagePercentage > CRITICAL_USAGE_LEVEL) {
			readerThreadSaturated = true;
		}

		// Report the worker thread pool usage.
		int workerPoolThreadCount = ThreadPoolManager.getWorkerThreads()
				.getPoolSize();
		int workerAveragePoolActiveCount = (int) workerThreadAverage.getMean();
		int workerCurrentPoolActiveCount = (int) workerThreadCurrent.getMean();

		double workerAverageUsagePercentage = Math
				.round((double) workerAveragePoolActiveCount * 100
						/ workerPoolThreadCount * 100d) / 100d;
		double workerCurrentUsagePercentage = Math
				.round((double) workerCurrentPoolActiveCount * 100
						/ workerPoolThreadCount * 100d) / 100d;

		// Above 95 the next check also passes, so a current usage of 97.0 logs both the critical
		// and the high error. The average warning is logged only when current usage is 85 or
		// below.
		if (workerCurrentUsagePercentage > CRITICAL_USAGE_LEVEL) {
			logger.error("Critical Current WorkerThreadPool usage: "
					+ workerCurrentUsagePercentage + "% ("
					+ workerCurrentPoolActiveCount + " / "
					+ workerPoolThreadCount + ")");
			workerThreadSaturated = true;
		}

		if (workerCurrentUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("High Current WorkerThreadPool usage: "
					+ workerCurrentUsagePercentage + "% ("
					+ workerCurrentPoolActiveCount + " / "
					+ workerPoolThreadCount + ")");
		} else if (workerAverageUsagePercentage > WARN_USAGE_LEVEL) {
			logger.warn("High Average WorkerThreadPool usage: "
					+ workerAverageUsagePercentage + "% ("
					+ workerAveragePoolActiveCount + " / "
					+ workerPoolThreadCount + ")");
		}

		// Report the sender thread pool usage.
		int senderPoolThreadCount = ThreadPoolManager.getSenderThreads()
				.getPoolSize();
		int senderAveragePoolActiveCount = (int) senderThreadAverage.getMean();
		int senderCurrentPoolActiveCount = (int) senderThreadCurrent.getMean();

		double senderAverageUsagePercentage = Math
				.round((double) senderAveragePoolActiveCount * 100
						/ senderPoolThreadCount * 100d) / 100d;
		double senderCurrentUsagePercentage = Math
				.round((double) senderCurrentPoolActiveCount * 100
						/ senderPoolThreadCount * 100d) / 100d;

		// Current usage above 95 logs the critical error and sets the flag; above 85 it logs the
		// high error.
		if (senderCurrentUsagePercentage > CRITICAL_USAGE_LEVEL) {
			logger.error("Critical Current SenderThreadPool usage: "
					+ senderCurrentUsagePercentage + "% ("
					+ senderCurrentPoolActiveCount + " / "
					+ senderPoolThreadCount + ")");
			senderThreadSaturated = true;
		} else if (senderCurrentUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("High Current SenderThreadPool usage: "
					+ senderCurrentUsagePercentage + "% ("
					+ senderCurrentPoolActiveCount + " / "
					+ senderPoolThreadCount + ")");
		} else if (senderCurrentUsagePercentage > HIGHT_USAGE_LEVEL) {
			logger.error("Critical Current SenderThreadPool usage: "
					+ senderCurrentUsagePercentage + "% ("
					+ senderCurrentPoolActiveCount + " / "
					+ senderPoolThreadCount + ")");
		}
	}

	private static void updateMemoryMetrics() {
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		// Heap allocated to the JVM minus its free part, in bytes, including garbage not yet
		// collected; 512 MB total with 200 MB free records 312 MB.
		long usedMemory = totalMemory - freeMemory;

		memoryCurrent.add(usedMemory);
		memoryAverage.add(usedMemory);
	}

	/**
	 * CPU time divided by wall time, then by core count. The window runs from the previous probe
	 * to this one, so the first probe only opens it. For example, 4 s of CPU over 2 s is 200,
	 * which becomes 50.0 on 4 cores.
	 */
	private static void updateCPUMetrics() {
		try {
			// The proxy exposes the com.sun OperatingSystemMXBean, whose getProcessCpuTime gives
			// process CPU time in nanoseconds; if the proxy or a call fails, the exception is
			// swallowed and no sample is taken.
			MBeanServerConnection mbsc = ManagementFactory
					.getPlatformMBeanServer();
			OperatingSystemMXBean osMBean = ManagementFactory
					.newPlatformMXBeanProxy(mbsc, ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME,
							OperatingSystemMXBean.class);

			double coresCount = Double.valueOf(Runtime.getRuntime().availableProcessors());
			long nanoBefore = lastCPUProbeNanoTime;
			long cpuBefore = lastCPUProbeCPUTime;
			long cpuAfter = osMBean.getProcessCpuTime();

			long nanoAfter = System.nanoTime();
			// The baseline is saved before the first-probe return and before computing, so every
			// probe opens the next window.
			lastCPUProbeNanoTime = nanoAfter;
			lastCPUProbeCPUTime = cpuAfter;
			if (nanoBefore == 0) {
				return;
			}

			long percent;
			// Guards the division against a zero or negative elapsed time.
			if (nanoAfter > nanoBefore) {
				// Long division truncates to a whole percent: 1.99 s of CPU over 2 s gives 99.
				percent = ((cpuAfter - cpuBefore) * 100L)
						/ (nanoAfter - nanoBefore);
			} else {
				percent = 0;
			}

			// A zero percent skips the division; the result is rounded to two decimals, so 75 on 8
			// cores gives 9.375, stored as 9.38.
			double usagePerCores = percent > 0 ? ((double) percent / coresCount) : 0d;
			usagePerCores = Math.round(usagePerCores * 100.0) / 100.0;

			cpuCurrent.add(usagePerCores);
			cpuAverage.add(usagePerCores);
		} catch (Exception ex) {
		}
	}

	public static int getReaderCompletedJobsPerSecond() {
		// Long division by the probe interval truncates, so a delta of 301 over 2 seconds gives
		// 150; it covers only the latest probe window.
		return (int) (deltaReaderCompletedTaskCount / loadProbeInterval);
	}

	public static int getWorkerCompletedJobsPerSecond() {
		return (int) (deltaWorkerCompletedTaskCount / loadProbeInterval);
	}

	public static int getSenderCompletedJobsPerSecond() {
		return (int) (deltaSenderCompletedTaskCount / loadProbeInterval);
	}

	// Threads

	public static int getCurrentReaderThreadCount() {
		// Thread-count getters truncate the series mean to an int, so 2.6 becomes 2.
		return (int) readerThreadCurrent.getMean();
	}

	public static int getAverageReaderThreadCount() {
		return (int) readerThreadAverage.getMean();
	}

	public static int getCurrentWorkerThreadCount() {
		return (int) workerThreadCurrent.getMean();
	}

	public static int getAverageWorkerThreadCount() {
		return (int) workerThreadAverage.getMean();
	}

	public static int getCurrentSenderThreadCount() {
		return (int) senderThreadCurrent.getMean();
	}

	public static int getAverageSenderThreadCount() {
		return (int) senderThreadAverage.getMean();
	}

	// CPU Usage
	public static double getAverageCPULoad() {
		// Values are percent of all cores, as stored by updateCPUMetrics.
		return cpuAverage.getMean();
	}

	public static double getCurrentCPULoad() {
		return cpuCurrent.getMean();
	}

	// Memory Usage
	public static long getTotalMemory() {
		// Read live from the runtime rather than from the sampled series.
		return Runtime.getRuntime().totalMemory();
	}

	public static long getAverageMemoryLoad() {
		// Mean used heap in bytes, truncated to a long.
		return (long) memoryAverage.getMean();
	}

	public static long getCurrentMemoryLoad() {
		return (long) memoryCurrent.getMean();
	}

}
