/*
 * Samples the Java heap in use on one background thread at a fixed rate and turns readings into
 * timestamped MemoryMetric messages. startCollecting stores the interval and schedules a
 * MemorySampleTask built with this collector and the sample. buildMetric computes used memory as
 * the Runtime's total minus free and stamps it with the sample's base time plus its elapsed time.
 * metricsQueue is a ConcurrentLinkedQueue, so different threads can add and remove metrics without
 * locking.
 */
package app.perf;

import com.google.protobuf.i_2;

import metrics.MemoryUnit;
import metrics.MetricsUtils;
import metrics.Sample;

import proto.MemoryMetric;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.functions.MemorySampleTask;
import logging.PerfLogger;

public class MemoryMetricsCollector {
    public static final PerfLogger logger = PerfLogger.getInstance();
    public ScheduledFuture collectionFuture;
    public final ScheduledExecutorService executor;
    public long intervalMillis;
    public final Runtime runtime;

    public final ConcurrentLinkedQueue<MemoryMetric> metricsQueue;

    public MemoryMetricsCollector() {
        ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        Runtime runtime = Runtime.getRuntime();
        this.collectionFuture = null;
        // Holds -1 until startCollecting stores a real interval.
        this.intervalMillis = -1;
        this.executor = newSingleThreadScheduledExecutor;
        this.metricsQueue = new ConcurrentLinkedQueue<>();
        this.runtime = runtime;
    }

    /**
     * Synchronized so the interval and the future are updated together. The first sample runs at
     * once (delay 0) and then every j milliseconds; a j of zero or less makes scheduleAtFixedRate
     * throw IllegalArgumentException, which is not caught here.
     */
    public final synchronized void startCollecting(long j, Sample sample) {
        this.intervalMillis = j;
        try {
            this.collectionFuture = this.executor.scheduleAtFixedRate(new MemorySampleTask(this, sample, 2), 0, j, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            logger.warn("Unable to start collecting Memory Metrics: " + e.getMessage());
        }
    }

    public final MemoryMetric buildMetric(Sample sample) {
        // A null sample yields a null metric rather than an exception.
        if (sample == null) {
            return null;
        }
        long baseTime = sample.baseTime;
        // For example, a baseTime of 1,000,000 with 250 elapsed gives a timestamp of 1,000,250.
        long timestamp = sample.elapsed() + baseTime;
        i_2.a_2 newBuilder = MemoryMetric.newBuilder();
        newBuilder.r();
        MemoryMetric.setTimestamp((MemoryMetric) newBuilder.b, timestamp);
        MemoryUnit memoryUnit = MemoryUnit.BYTES;
        Runtime runtime = this.runtime;
        // Example: a total of 64 MiB with 16 MiB free gives 48 MiB in use, or 50,331,648 bytes,
        // before conversion to int.
        int convert = MetricsUtils.toInt(memoryUnit.toBytes(runtime.totalMemory() - runtime.freeMemory()));
        newBuilder.r();
        MemoryMetric.setMemoryBytes((MemoryMetric) newBuilder.b, convert);
        return (MemoryMetric) newBuilder.p();
    }
}
