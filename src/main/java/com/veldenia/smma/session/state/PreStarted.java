package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

/**
 * Notifies the session that it is about to start, then exits with the provided reason.
 *
 */
public class PreStarted<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C>
{
    public PreStarted(C recognitionSession) {
        super(recognitionSession);
    }

    @Override
    public void entered() {
        // onPreStart runs before exit, while this state is still the entered one.
        _recognitionSession.onPreStart();
        exit(_lastExitReason);
    }

}
