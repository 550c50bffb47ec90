package com.veldenia.smma.session.executors;

import java.util.concurrent.Executor;

/**
 * An executor that owns a resource (a thread, say): initialize before the first execute, shutDown
 * after the last.
 */
public interface ResourceExecutor extends Executor {
    void initialize();

    void shutDown();
}
