/*
 * Runs queued enable or disable requests one at a time on its own thread. Each AutoStartAppInfo
 * taken from the queue is passed to AutoStartManager according to its autoStart flag. toggleQueued
 * either adds an app to the queue or withdraws it, and run loops until the worker is stopped or
 * interrupted.
 */
package com.zalrazo.battery.util;

import com.zalrazo.battery.model.AutoStartAppInfo;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AutoStartWorker extends Thread {
    private AutoStartManager manager;
    private boolean stopped = false;

    /**
     * The queue is static, so every worker shares it; it holds at most 100 entries, and put blocks
     * while it is full.
     */
    protected static BlockingQueue<AutoStartAppInfo> pendingQueue = new ArrayBlockingQueue<>(100);

    public AutoStartWorker(AutoStartManager manager) {
        this.manager = manager;

    }

    public synchronized void requestStop() {
        stopped = true;
    }

    public synchronized void toggleQueued(AutoStartAppInfo autoStartAppInfo) {
        // an app already waiting in the queue is taken out, otherwise it is queued
        try {

            // In both branches the flag is flipped twice, so it ends with the value it had on
            // entry.
            autoStartAppInfo.setAutoStart(! autoStartAppInfo.isAutoStart());

            if (pendingQueue.contains(autoStartAppInfo)) {
                pendingQueue.remove(autoStartAppInfo);
                autoStartAppInfo.setAutoStart(! autoStartAppInfo.isAutoStart());
            } else {

                autoStartAppInfo.setAutoStart(! autoStartAppInfo.isAutoStart());

                pendingQueue.put(autoStartAppInfo);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            processNext();
        }
    }

    private void processNext() {
        try {
            // take blocks until an entry arrives; an interrupt here ends the loop through
            // requestStop.
            AutoStartAppInfo autoStartTask = pendingQueue.take();
            if (!autoStartTask.isAutoStart()) {
                manager.disableAutoStart(autoStartTask);

            } else {
                manager.enableAutoStart(autoStartTask);
            }

        } catch (InterruptedException e) {
            requestStop();
        }

    }
}
