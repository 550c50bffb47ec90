/*
 * Passes the incoming exit reason straight on and turns off the entry logging the base state does.
 * It can therefore fill a slot in the state chain without producing log lines.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

/**
 * This state does nothing and immediately exits with provided reason.
 *
 */
public class NoopState<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C>
{
    public NoopState(C recognitionSession) {
        super(recognitionSession);
    }

    @Override
    public void entered() {
        exit(_lastExitReason);
    }

    @Override
    protected boolean shouldLogExecution() {
        return false;
    }


}
