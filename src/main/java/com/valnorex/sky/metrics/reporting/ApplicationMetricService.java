package com.valnorex.sky.metrics.reporting;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

public class ApplicationMetricService {
    private final MeterRegistry registry;

    public ApplicationMetricService(MeterRegistry registry) {
        this.registry = registry;
    }

    /**
     * Starts timing; closing the returned measurement records the elapsed time
     * on the timer {@code name} tagged {@code tagKey=String.valueOf(tagValue)}.
     */
    public TimerMeasurement recordTime(String name, String tagKey, Object tagValue) {
        Timer.Sample sample = Timer.start(registry);
        // The timer is looked up when the measurement closes. A null tagValue becomes the tag
        // "null", and closing twice records twice.
        return () -> sample.stop(registry.timer(name, tagKey, String.valueOf(tagValue)));
    }

    /**
     * Narrows close() to throw no checked exception, so try-with-resources needs no catch.
     */
    public interface TimerMeasurement extends AutoCloseable {
        @Override
        void close();
    }
}
