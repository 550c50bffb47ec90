// Stand-in for the native recognition engine's voice state (the engine can't be had here): the
// speech endpoints found in the audio fed so far and whether there is enough speech.
package com.veldenia.smma;

public class VoiceRecognizerState {
    volatile int _numEndpoints;
    volatile boolean _done;

    /**
     * Starts and ends of speech found so far.
     */
    public int getNumEndpoints() {
        return _numEndpoints;
    }

    /**
     * True once enough speech was heard.
     */
    public boolean isDone() {
        return _done;
    }
}
