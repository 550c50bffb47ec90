/*
 * Runs tasks on a Handler's looper thread. Tasks are posted when called from another thread and
 * run inline when already on that thread, so they then run before any queued messages.
 */
package com.veldenia.smma.session.executors;

import android.os.Handler;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor
{
    protected Handler _handler;

    public HandlerExecutor(Handler handler) {
        _handler = handler;
    }

    @Override
    public void execute(Runnable runnable) {
        if (_handler.getLooper().getThread().getId() != Thread.currentThread().getId()) {
            _handler.post(runnable);
        }
        else {
            runnable.run();
        }
    }
}
