/*
 * Owns a HandlerThread whose looper runs tasks through a HandlerExecutor. initialize must come
 * before execute, since it starts the thread and creates the executor. shutDown clears the
 * executor, quits the looper and waits for the thread to finish, unless called on that thread,
 * where joining would never return.
 */
package com.veldenia.smma.session.executors;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerThreadResourceExecutor implements ResourceExecutor {

    private HandlerThread _handlerThread;
    private HandlerExecutor _executor;

    public HandlerThreadResourceExecutor(String name) {
        _handlerThread = new HandlerThread(name);
    }

    public HandlerThreadResourceExecutor(String name, int priority) {
        _handlerThread = new HandlerThread(name, priority);
    }

    @Override
    public void initialize() {
        _handlerThread.start();
        // getLooper waits until the newly started thread has prepared its looper.
        _executor = new HandlerExecutor(new Handler(_handlerThread.getLooper()));
    }

    @Override
    public void shutDown() {
        try {
            _executor = null;
            // Quitting discards messages still waiting in the queue, so tasks posted but not yet
            // run are dropped.
            _handlerThread.quit();
            if (_handlerThread.getThreadId() != Thread.currentThread().getId())
                _handlerThread.join();
        }
        catch (InterruptedException ignored){}
    }

    @Override
    public void execute(Runnable runnable) {
        _executor.execute(runnable);
    }
}
