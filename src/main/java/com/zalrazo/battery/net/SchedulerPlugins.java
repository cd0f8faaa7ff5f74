package com.zalrazo.battery.net;

import b.a.c.e;
import b.a.g;

import java.util.concurrent.Callable;

/**
 * Optional hooks for replacing schedulers. With no hook set, the default passes through unchanged.
 */
public final class SchedulerPlugins {
    // volatile makes the reference to the callback to be visible by all Threads immediately
    private static volatile e<Callable<g>, g> initHandler;
    private static volatile e<g, g> schedulerHandler;

    /**
     * Creates a scheduler, passing it through the init hook if one is set.
     *
     * @param scheduler a Callable which returns a Scheduler instance
     * @return the g instance
     */
    public static g initScheduler(Callable<g> scheduler) {
        if(scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        // The volatile field is read once into a local so that the null check and the call see the
        // same hook.
        e<Callable<g>, g> f = initHandler;
        if (f == null) {
            return callInitScheduler(scheduler);
        }
        return applyInitHook(f, scheduler);
    }

    /**
     * Passes a g through the scheduler hook, if one is set.
     *
     * @param scheduler the default g instance
     * @return the g instance that should be used
     */
    public static g onScheduler(g scheduler) {
        if(scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        e<g, g> s = schedulerHandler;
        if (s == null) {
            return scheduler;
        }
        return applyHook(s, scheduler);
    }

    /**
     * Any throwable from the Callable, including the null-result exception below, is handed to
     * b.a.b.b_2.a, and what that returns is thrown.
     */
    static g callInitScheduler(Callable<g> scheduler) {
        try {
            g result = scheduler.call();
            if (result == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return result;
        } catch (Throwable ex) {
            throw b.a.b.b_2.a(ex);
        }
    }

    /**
     * A hook returning null is rejected the same way as a Callable returning null.
     */
    static g applyInitHook(e<Callable<g>, g> f, Callable<g> scheduler) {
        g result = applyHook(f, scheduler);
        if (result == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return result;
    }

    static <T, R> R applyHook(e<T, R> f, T value) {
        try {
            return f.a(value);
        } catch (Throwable ex) {
            throw b.a.b.b_2.a(ex);
        }
    }
}
