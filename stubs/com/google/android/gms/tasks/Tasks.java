// Stand-in for Google Play services' Tasks (served only as an AAR): completed tasks, tasks run on an
// executor, and blocking waits.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.complete(result, null);
        return task;
    }

    public static <T> Task<T> call(Executor executor, Callable<T> callable) {
        Task<T> task = new Task<>();
        executor.execute(() -> {
            try {
                task.complete(callable.call(), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        });
        return task;
    }

    /**
     * Unlike Play services, which throws IllegalStateException when await is called on the main
     * thread, this stub blocks whichever thread calls it.
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        task.waitFor(0);
        return outcome(task);
    }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (!task.waitFor(Math.max(1, unit.toMillis(timeout)))) throw new TimeoutException("Timed out waiting for Task");
        return outcome(task);
    }

    private static <T> T outcome(Task<T> task) throws ExecutionException {
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
