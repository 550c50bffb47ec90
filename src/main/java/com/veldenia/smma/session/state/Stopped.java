/*
 * Terminal state: it posts the finished notification and then teardown to the session executor,
 * and calls exit without waiting for that task to run.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

public class Stopped<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {
    public Stopped(C session) {
        super(session);
    }

    @Override
    protected void entered() {
        _recognitionSession.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                _recognitionSession.recognitionFinished(_lastExitReason);
                _recognitionSession.teardown();
            }
        });

        exit(_lastExitReason);
    }
}
