/*
 * Runs app tasks on one shared thread pool whose threads are named worker_0, worker_1 and so on.
 * The pool hands each task straight to a thread through a SynchronousQueue, so when every thread
 * is busy a new task is dropped by the DiscardPolicy instead of waiting.
 */
package com.zalrazo.battery.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Application Executor
 * Used to manage the tasks needed to be executed in this app
 */
public class AppExecutor implements Executor {
    /**
     * With 4 processors this gives 14 core threads and a maximum of 16; threads above the core
     * count end after 5 idle seconds.
     */
    private static final int defaultPoolSize = Runtime.getRuntime().availableProcessors() * 3 + 2;
    private static final int corePoolSize = AppExecutor.defaultPoolSize;
    private static final int maxPoolSize = AppExecutor.defaultPoolSize + 2;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static AppExecutor instance;
    private final NamedThreadFactory threadFactory;
    private final ExecutorService executor;
    private final SynchronousQueue<Runnable> taskQueue;
    private boolean closed = false;

    private AppExecutor() {
        taskQueue = new SynchronousQueue<>();
        threadFactory = new NamedThreadFactory();
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 5, keepAliveUnit,
                this.taskQueue,
                this.threadFactory,
                new ThreadPoolExecutor.DiscardPolicy()
        );
    }

    public static AppExecutor getInstance() {
        if (instance == null) {
            instance = new AppExecutor();
        }
        return instance;
    }

    @Override
    public synchronized void execute(Runnable task) {
        // Null is rejected with an exception, but a task given after the pool is shut down is
        // ignored without any error.
        if (task != null) {
            if (!executor.isShutdown()) {
                executor.execute(task);
            }
        } else {
            throw new IllegalArgumentException("task must be can't be null");
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private static String namePrefix = "worker_";
        private int threadNumber = 0;

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, namePrefix + threadNumber++);
        }
    }
}
