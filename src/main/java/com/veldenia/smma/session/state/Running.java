/*
 * Active recognition phase of a session. On a clean entry it notifies the session, then starts the
 * overall timeout and the silence timeout with the session as listener; exited stops them again.
 * Each data chunk goes to the recognizer with a wall-clock timestamp, then that mode's state is
 * refreshed. A face liveness spoof may shorten the overall timeout, and a change in voice
 * endpoints restarts the silence timeout. For either mode the session is notified of the new state
 * on its executor.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.concurrent.Executor;

public class Running<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {
    FaceRecognizerState _faceRecognizerState;
    VoiceRecognizerState _voiceRecognizerState;
    /**
     * Endpoint count seen at the last voice update; a different count restarts the silence timer.
     */
    protected long _lastNumEndpoints = 0;
    TimeoutProvider _silenceTimeoutProvider;
    Executor _executor;
    Runnable _faceStateUpdatedRunnable, _voiceStatusUpdatedRunnable;

    /**
     * Ceiling on the remaining overall time once a spoof is seen: with 12000 ms left the timeout
     * restarts at 5000 ms, and with 3000 ms left it is not touched.
     */
    final long SPOOF_TIMEOUT_MS = 5000;

    /**
     * Set only on a clean entry, so exited stops the timers only if entered started them.
     */
    protected boolean _startedTimeout = false;

    public Running(C session) {
        super(session);
    }

    @Override
    protected void entered() {
        if (_lastExitReason != ExitReason.None) {
            exit(_lastExitReason);
        } else {
            _recognitionSession.onRunning();

            _startedTimeout = true;

            _silenceTimeoutProvider = _recognitionSession.getSilenceTimeoutProvider();
            startTimer(_recognitionSession.getTimeoutProvider());
            // startTimer ignores a null provider, so a session with no silence timeout still runs.
            startTimer(_silenceTimeoutProvider);
        }
    }

    @Override
    protected void exited() {
        if (_startedTimeout) {
            stopTimer(_recognitionSession.getTimeoutProvider());
            // May already be null if manageSilenceTimer dropped it after voice finished; stopTimer
            // skips null.
            stopTimer(_silenceTimeoutProvider);
        }
    }

    @Override
    public final void onRecognitionData(byte[] data, int mode) {
        _recognitionSession.getRecognizer().processData(mode, System.currentTimeMillis(), data);
        stateUpdated(mode);

        // Hook for subclasses, called after the state update for every chunk; empty here.
        onRecognitionDataReceived(mode);
    }

    @Override
    public void abortAuthentication(ExitReason exitReason) {
        _logger.debug("Aborted {}", exitReason);

        exit(exitReason);
    }

    protected void onRecognitionDataReceived(int mode) {
    }

    /**
     * Called lazily on the first face data; the runnable reads the field when it runs and reports
     * the same state object on every notification.
     */
    protected void setupFaceRecognizerState(MultiRecognizer recognizer) {
        _faceRecognizerState = recognizer.getFaceRecognizerState();
        _faceStateUpdatedRunnable = new Runnable() {
            @Override
            public void run() {
                _recognitionSession.onFaceStateUpdated(_faceRecognizerState);
            }
        };
    }

    protected void setupVoiceRecognizerState(MultiRecognizer recognizer) {
        _voiceRecognizerState = recognizer.getVoiceRecognizerState();
        _voiceStatusUpdatedRunnable = new Runnable() {
            @Override
            public void run() {
                _recognitionSession.onVoiceStateUpdated(_voiceRecognizerState);
            }
        };
    }

    protected void startTimer(TimeoutProvider timeoutProvider) {
        if (timeoutProvider == null)
            return;

        timeoutProvider.addListener(_recognitionSession);
        timeoutProvider.start();
    }

    protected void stopTimer(TimeoutProvider timeoutProvider) {
        if (timeoutProvider == null)
            return;

        timeoutProvider.removeListener(_recognitionSession);
        timeoutProvider.stop();
    }

    // If the number of endpoints changes, reset the silence timer; once voice is done, drop it.
    protected void manageSilenceTimer(long numEndpoints) {
        // The field is nulled after the stop, and stateUpdated checks for null, so this method is
        // not reached again.
        if (_voiceRecognizerState.isDone()) {
            _silenceTimeoutProvider.stop();
            _silenceTimeoutProvider = null;
        } else if (numEndpoints != _lastNumEndpoints) {
            _lastNumEndpoints = numEndpoints;
            _silenceTimeoutProvider.stop();
            _silenceTimeoutProvider.start();
        }
    }

    protected void stateUpdated(int mode) {
        if (_executor == null) {
            // Fetched on the first update and cached for the rest of this state's life.
            _executor = _recognitionSession.getExecutor();
        }

        // mode 2 is face, mode 1 is voice
        if (mode == 2) {
            if (_faceStateUpdatedRunnable == null) {
                setupFaceRecognizerState(_recognitionSession.getRecognizer());
            }

            TimeoutProvider timeoutProvider = _recognitionSession.getTimeoutProvider();

            // A liveness result of 0 means a spoof was detected
            if (_faceRecognizerState.getUseLiveness() && _faceRecognizerState.getSessionLivenessResult() == 0 && timeoutProvider.getRemainingTimeMS() > SPOOF_TIMEOUT_MS) {
                _logger.debug("got liveness spoof");
                timeoutProvider.start(SPOOF_TIMEOUT_MS);
            }

            _executor.execute(_faceStateUpdatedRunnable);
        } else if (mode == 1) {
            if (_voiceStatusUpdatedRunnable == null) {
                setupVoiceRecognizerState(_recognitionSession.getRecognizer());
            }

            if (_silenceTimeoutProvider != null) {
                manageSilenceTimer(_voiceRecognizerState.getNumEndpoints());
            }

            _executor.execute(_voiceStatusUpdatedRunnable);
        }
    }
}
