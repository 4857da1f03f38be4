package com.scoreloop.client.android.core.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Work on the device's storage, done off the calling thread. All tasks share one background thread
 * and run one after another in the order they were executed, so a later write follows an earlier
 * read of the same store. A task must not wait (get) for a task executed after it.
 */
public abstract class DiskAsyncTask<Params, Progress, Result> {

    /** get waits at most this many units of the unit it is given. */
    private static final long WAIT_UNITS = 10;

    /**
     * A single thread gives the first-in, first-out order the class relies on. Daemon threads do
     * not keep the process's VM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "DiskAsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private FutureTask<Result> future;

    protected abstract Result doInBackground(Params... params);

    /**
     * Queues doInBackground(params) on the disk thread and returns this task.
     */
    public final DiskAsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Each execute makes a new future; a second execute on the same task replaces it, and get
        // then waits for the newer run.
        future = new FutureTask<Result>(new Callable<Result>() {
            public Result call() {
                return doInBackground(params);
            }
        });
        EXECUTOR.execute(future);
        return this;
    }

    /**
     * Waits at most 10 of the given units for the result of a task that was executed.
     */
    public final Result get(final TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        // execute must have run first. An exception from doInBackground arrives as
        // ExecutionException, and e.g. TimeUnit.SECONDS gives up with TimeoutException after 10 s.
        return future.get(WAIT_UNITS, unit);
    }
}
