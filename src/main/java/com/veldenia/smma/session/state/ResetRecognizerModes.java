/*
 * Does no work of its own: entering it immediately exits with whatever reason the previous state
 * left, so success or failure passes straight through.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

public class ResetRecognizerModes<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {
    public ResetRecognizerModes(C session) {
        super(session);
    }

    @Override
    public void entered() {
        exit(_lastExitReason);
    }
}
