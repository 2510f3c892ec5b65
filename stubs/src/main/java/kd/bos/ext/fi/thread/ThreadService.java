// Stand-in for the host platform's finance extension (kd.bos.ext.fi): runs finance tasks. Here a task runs
// at once in the calling thread (under the given context), so a run is repeatable; a failure of a
// background task is logged, that of a submitted one is given by its Future.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;

public class ThreadService {

    public static void execute(Runnable task, TaskType type) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("[" + type + "] background task failed: " + e);
        }
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext context) {
        RequestContext previous = RequestContext.get();
        if (context != null) {
            RequestContext.set(context);
        }
        try {
            FutureTask<T> future = new FutureTask<>(task);
            future.run();
            return future;
        } finally {
            RequestContext.set(previous);
        }
    }
}
