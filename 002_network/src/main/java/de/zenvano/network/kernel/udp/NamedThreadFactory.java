/*
 * Hands out threads for a pool, each named from a fixed prefix plus a running count, and each
 * marked daemon.
 */
package de.zenvano.network.kernel.udp;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named after their pool and numbered from 1.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger counter = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The count is raised before it is used, so a factory named "pool" gives "pool-1", then
        // "pool-2".
        Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
