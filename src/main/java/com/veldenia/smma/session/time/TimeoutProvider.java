package com.veldenia.smma.session.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A timer on the main looper: start(ms) (re)starts it, and when the time is up without a stop()
 * every listener gets onTimeout on the main thread.
 */
public class TimeoutProvider {

    public interface TimeoutListener {
        void onTimeout(TimeoutProvider timeoutProvider);
    }

    protected final long _timeoutMS;
    protected final Handler _handler = new Handler(Looper.getMainLooper());
    protected final List<TimeoutListener> _listeners = new CopyOnWriteArrayList<>();

    protected long _startTime;
    protected long _deadline;
    protected boolean _running = false;

    protected final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            synchronized (TimeoutProvider.this) {
                _running = false;
            }
            for (TimeoutListener listener : _listeners) {
                listener.onTimeout(TimeoutProvider.this);
            }
        }
    };

    public TimeoutProvider(long timeoutMS) {
        _timeoutMS = timeoutMS;
    }

    public void addListener(TimeoutListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(TimeoutListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Starts the timer with the timeout given to the constructor.
     */
    public void start() {
        start(_timeoutMS);
    }

    /**
     * Starts the timer anew: the elapsed time counts from now and the time is up in ms.
     */
    public synchronized void start(long ms) {
        _handler.removeCallbacks(_timeout);
        _startTime = SystemClock.uptimeMillis();
        _deadline = _startTime + ms;
        _running = true;
        _handler.postDelayed(_timeout, ms);
    }

    public synchronized void stop() {
        _handler.removeCallbacks(_timeout);
        _running = false;
    }

    /**
     * Time since the last start; 0 before the first.
     */
    public synchronized long getElapsedTimeMS() {
        return _startTime == 0 ? 0 : SystemClock.uptimeMillis() - _startTime;
    }

    /**
     * Time left before the timeout fires; the whole timeout while the timer is not running.
     */
    public synchronized long getRemainingTimeMS() {
        return _running ? Math.max(0, _deadline - SystemClock.uptimeMillis()) : _timeoutMS;
    }
}
