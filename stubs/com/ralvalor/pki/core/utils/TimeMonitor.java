/*
 * Stand-in for the maker's timing helper: times named tasks and logs each one's elapsed
 * milliseconds.
 */
package com.ralvalor.pki.core.utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeMonitor {
    private static final Logger logger = LoggerFactory.getLogger(TimeMonitor.class);

    private final String name;

    private final List<String> finished = new ArrayList<>();

    private String task;

    private long startNanos;

    public TimeMonitor(String name) {
        this.name = name;
    }

    public void start(String task) {
        this.task = task;
        this.startNanos = System.nanoTime();
    }

    public void stop() {
        finished.add(task + ": " + (System.nanoTime() - startNanos) / 1000000L + " ms");
        task = null;
    }

    public void prettyPrint() {
        logger.info("{} {}", name, finished);
    }
}
