/*
 * Stops the session's recognizer if one exists and is running, records its session log path on the
 * session result (null when it reports none), and forwards the earlier exit reason.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

import java.io.File;

public class StopRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {
    public StopRecognizer(C session) {
        super(session);
    }

    @Override
    public void entered() {
        T recognizer = _recognitionSession.getRecognizer();

        // No recognizer may have been set, for example when an earlier state failed before
        // creating one.
        if (recognizer != null) {
            if (recognizer.isStarted()) {
                recognizer.stop();
            }

            String sessionLogPath = recognizer.getSessionLogPath();

            _recognitionSession.getSessionResult().setSessionLogPath(sessionLogPath == null ? null : new File(sessionLogPath));
        }

        exit(_lastExitReason);
    }
}
