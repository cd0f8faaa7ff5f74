package com.zalrazo.battery.net;

import io.reactivex.functions.Function;
import io.reactivex.Scheduler;

import java.util.concurrent.Callable;

/**
 * Optional hooks for replacing schedulers. With no hook set, the default passes through unchanged.
 */
public final class SchedulerPlugins {
    // volatile makes the reference to the callback to be visible by all Threads immediately
    private static volatile Function<Callable<Scheduler>, Scheduler> initHandler;
    private static volatile Function<Scheduler, Scheduler> schedulerHandler;

    /**
     * Creates a scheduler, passing it through the init hook if one is set.
     *
     * @param scheduler a Callable which returns a Scheduler instance
     * @return the Scheduler instance
     */
    public static Scheduler initScheduler(Callable<Scheduler> scheduler) {
        if(scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        // The volatile field is read once into a local so that the null check and the call see the
        // same hook.
        Function<Callable<Scheduler>, Scheduler> f = initHandler;
        if (f == null) {
            return callInitScheduler(scheduler);
        }
        return applyInitHook(f, scheduler);
    }

    /**
     * Passes a Scheduler through the scheduler hook, if one is set.
     *
     * @param scheduler the default Scheduler instance
     * @return the Scheduler instance that should be used
     */
    public static Scheduler onScheduler(Scheduler scheduler) {
        if(scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        Function<Scheduler, Scheduler> s = schedulerHandler;
        if (s == null) {
            return scheduler;
        }
        return applyHook(s, scheduler);
    }

    /**
     * Any throwable from the Callable, including the null-result exception below, is handed to
     * ExceptionHelper.wrapOrThrow, and what that returns is thrown.
     */
    static Scheduler callInitScheduler(Callable<Scheduler> scheduler) {
        try {
            Scheduler result = scheduler.call();
            if (result == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return result;
        } catch (Throwable ex) {
            throw io.reactivex.internal.util.ExceptionHelper.wrapOrThrow(ex);
        }
    }

    /**
     * A hook returning null is rejected the same way as a Callable returning null.
     */
    static Scheduler applyInitHook(Function<Callable<Scheduler>, Scheduler> f, Callable<Scheduler> scheduler) {
        Scheduler result = applyHook(f, scheduler);
        if (result == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return result;
    }

    static <T, R> R applyHook(Function<T, R> f, T value) {
        try {
            return f.apply(value);
        } catch (Throwable ex) {
            throw io.reactivex.internal.util.ExceptionHelper.wrapOrThrow(ex);
        }
    }
}
