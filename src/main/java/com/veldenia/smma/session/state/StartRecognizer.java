/*
 * Gives the session's recognizer each provider's mode and data descriptor, then starts it. This
 * runs only when no earlier state failed, but the exit reason is always forwarded.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

public class StartRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {
    public StartRecognizer(C session) {
        super(session);
    }

    @Override
    public void entered() {
        if (_lastExitReason == ExitReason.None) {
            MultiRecognizer recognizer = _recognitionSession.getRecognizer();

            for (RecognizerDataProvider dataProvider : _recognitionSession.getDataProviders()) {
                // Descriptors come from the session's full provider list and are all set before
                // start is called.
                recognizer.setModeDescriptor(dataProvider.getMode(), dataProvider.getDataDescriptor());
            }

            recognizer.start();
        }

        exit(_lastExitReason);
    }
}
