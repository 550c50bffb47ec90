package com.veldenia.util;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Helpers to build chains of Bolts tasks.
 */
public class BoltsUtils {

    /**
     * Combines the results of tasks that all succeeded into one.
     */
    public interface ResultAggregator<T> {
        T getResult(List<T> results);
    }

    /**
     * Chains the continuations one after the other onto parent, each with onSuccessTask on
     * executor, and returns the last task.
     */
    @SuppressWarnings("unchecked")
    public static <T> Task<T> onSuccessChain(Task<T> parent, List<Continuation> continuations, Executor executor) {
        Task<T> task = parent;
        for (Continuation continuation : continuations) {
            task = task.onSuccessTask((Continuation<T, Task<T>>) continuation, executor);
        }
        return task;
    }

    /**
     * Completes when every task has; faults or is cancelled as Task.whenAll does, otherwise gives
     * the aggregator's result of the tasks' results, in the tasks' order.
     */
    public static <T> Task<T> whenAll(final List<Task<T>> tasks, final ResultAggregator<T> aggregator) {
        return Task.whenAll(tasks).onSuccess(new Continuation<Void, T>() {
            @Override
            public T then(Task<Void> task) {
                List<T> results = new ArrayList<>();
                for (Task<T> t : tasks) {
                    results.add(t.getResult());
                }
                return aggregator.getResult(results);
            }
        });
    }
}
