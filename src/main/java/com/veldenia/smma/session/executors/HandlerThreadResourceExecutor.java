package com.veldenia.smma.session.executors;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerThreadResourceExecutor implements ResourceExecutor {

    private HandlerThread _handerThread;
    private HandlerExecutor _executor;

    public HandlerThreadResourceExecutor(String name) {
        _handerThread = new HandlerThread(name);
    }

    public HandlerThreadResourceExecutor(String name, int priority) {
        _handerThread = new HandlerThread(name, priority);
    }

    @Override
    public void initialize() {
        // getLooper blocks until the started thread has a looper, so the handler is ready before
        // the first execute. A thread can be started only once, so initialize once per instance.
        _handerThread.start();
        _executor = new HandlerExecutor(new Handler(_handerThread.getLooper()));
    }

    @Override
    public void shutDown() {
        try {
            // execute must not be called after shutDown.
            _executor = null;
            _handerThread.quit();
            // Joining from the handler thread itself would wait forever, so the join is skipped
            // there.
            if (_handerThread.getThreadId() != Thread.currentThread().getId())
                _handerThread.join();
        }
        catch (InterruptedException ignored){}
    }

    @Override
    public void execute(Runnable runnable) {
        _executor.execute(runnable);
    }
}
