/*
 * Base for sources that feed recognition data, keeping a set of listeners and broadcasting
 * readiness, release, errors and data buffers to them. Subclasses call the notify methods from
 * whichever thread they run on. Each notify method holds the listener lock for the whole
 * broadcast. The data mode tags a buffer as audio (1) or image (2), as the subclasses use it.
 */
package com.veldenia.smma.session.dataprovider;

import com.veldenia.smma.DataDescriptor;

import java.util.HashSet;

public abstract class RecognizerDataProvider
{

    public interface RecognitionDataListener
    {
        void onRecognitionData(byte[] buffer, int mode);
        void onDataProviderReady(RecognizerDataProvider provider);
        void onDataProviderReleased(RecognizerDataProvider provider);
        void onDataProviderErrored(RecognizerDataProvider provider, DataProviderError errorCode);
    }

    public enum DataProviderError
    {
        FAILED,
        UNAVAILABLE,
        OTHER
    }


    public abstract void start();
    public abstract void stop();

    public abstract DataDescriptor getDataDescriptor();
    public abstract int getMode();

    /**
     * A HashSet, so a listener added twice keeps one entry and is notified once per event, in no
     * fixed order. Every access locks the set itself.
     */
    protected final HashSet<RecognitionDataListener> _listeners = new HashSet<RecognitionDataListener>();
    protected boolean _available = true;
    public boolean isAvailable()  { return _available; }


    public void addDataListener(RecognitionDataListener listener) {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }

    public void removeDataListener(RecognitionDataListener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    protected void notifyReady()
    {
        synchronized (_listeners) {
            // Iterating over a copy lets a callback add or remove listeners on the same thread
            // without a ConcurrentModificationException. The lock is still held, so broadcasts
            // from different threads run one after another.
            for (RecognitionDataListener listener : new HashSet<RecognitionDataListener>(_listeners))
                listener.onDataProviderReady(this);
        }
    }

    protected void notifyReleased()
    {
        synchronized (_listeners) {
            for (RecognitionDataListener listener : new HashSet<RecognitionDataListener>(_listeners))
                listener.onDataProviderReleased(this);
        }
    }

    protected void notifyErrored(DataProviderError code)
    {
        synchronized (_listeners) {
            for (RecognitionDataListener listener : new HashSet<RecognitionDataListener>(_listeners))
                listener.onDataProviderErrored(this, code);
        }
    }

    protected void notifyListeners(byte[] buffer, int mode)
    {
        synchronized (_listeners) {
            for (RecognitionDataListener listener : new HashSet<RecognitionDataListener>(_listeners))
                listener.onRecognitionData(buffer, mode);
        }
    }

}
