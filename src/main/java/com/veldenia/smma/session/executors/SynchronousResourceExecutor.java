/*
 * Runs each task at once on the calling thread, with no setup or teardown, for callers that need a
 * ResourceExecutor without its own thread.
 */
package com.veldenia.smma.session.executors;

public class SynchronousResourceExecutor implements ResourceExecutor {
    @Override
    public void initialize() {

    }

    @Override
    public void shutDown() {

    }

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
