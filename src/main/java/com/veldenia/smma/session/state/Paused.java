/*
 * Decides on entry whether to pass through or wait. Aborted and Perms always go straight on. With
 * auto-advance, every other reason passes except TimedOut. Otherwise the session is told it is
 * paused, and the state waits for unPause or abortAuthentication. Recognition data arriving while
 * paused is dropped.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/**
 * Waits until unPause is called, unless auto-advancing or exiting after an abort or missing permissions.
 *
 */
public class Paused<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C>
{
    protected boolean _autoAdvance;

    public Paused(C recognitionSession, boolean autoAdvance) {
        super(recognitionSession);
        _autoAdvance = autoAdvance;
    }

    @Override
    public void entered() {
        // Checked first, so these reasons pass through whether or not auto-advance is on.
        if (_lastExitReason == ExitReason.Aborted || _lastExitReason == ExitReason.Perms) {
            exit(_lastExitReason);
        }
        else if (_autoAdvance && _lastExitReason != ExitReason.TimedOut) {
            exit(_lastExitReason);
        }
        else {
            _recognitionSession.onPaused();
        }
    }

    @Override
    public void abortAuthentication(ExitReason exitReason) {
        _logger.debug("Aborted {}", exitReason);
        exit(exitReason);
    }

    @Override
    public void unPause() {
        // Resuming passes on the reason this state was entered with, not a new one.
        exit(_lastExitReason);
    }

    @Override
    public void onRecognitionData(byte[] buffer, int mode) {
        //ignore, we're paused.
    }

}
