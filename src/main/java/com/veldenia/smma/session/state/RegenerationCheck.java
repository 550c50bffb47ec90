/*
 * Runs only when nothing earlier failed, otherwise forwards the earlier reason. The check runs on
 * the session's background executor: it creates a fresh recognizer from the params and asks it
 * whether the stored enrollment bytes load against the model assets. Result 1 rewrites the store
 * with regenerated bytes. Any exception on that thread becomes the state's exit.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background state that, on a clean entry, builds a new recognizer and regenerates the stored
 * enrollment when it needs it, then exits from the background thread; otherwise it passes the
 * reason on.
 */
public class RegenerationCheck<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {
    /**
     * Set by abortModelCompatibility so that a background task finishing normally does not call
     * exit again after the abort has already exited.
     */
    AtomicBoolean _aborted = new AtomicBoolean(false);

    public RegenerationCheck(C session) {
        super(session);
    }

    @Override
    public boolean isForeground() {
        return false;
    }

    @Override
    public void entered() {
        if (_lastExitReason == ExitReason.None) {
            _recognitionSession.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SmmaParams<T> smmaParams = _recognitionSession.getParams();
                        T recognizer = smmaParams.newRecognizer();
                        // Stored on the session before the check, so states that read
                        // getRecognizer, such as StopRecognizer, see this instance.
                        _recognitionSession.setRecognizer(recognizer);
                        int canLoad = recognizer.canLoad(smmaParams.getModelAssets(), smmaParams.getEnrollmentStore().getBytes());

                        // Result 1 regenerates, 2 fails the state through the catch below, and any
                        // other value leaves the store as it is.
                        if (canLoad == 1) {
                            _recognitionSession.onRegeneration();
                            byte[] regenBytes = _recognitionSession.regenerate();
                            smmaParams.getEnrollmentStore().setBytes(regenBytes);
                        } else if (canLoad == 2) {
                            throw new RuntimeException("Cannot regenerate due to model/software mismatch");
                        }
                        
                        if (!_aborted.get())
                            exit(_lastExitReason);
                    } catch (Exception e) {
                        _logger.error("{}", e);
                        exit(e);
                    }

                }
            });
        } else {
            exit(_lastExitReason);
        }
    }

    public void abortModelCompatibility() {
        _logger.warn("Aborted");

        _aborted.set(true);

        exit(ExitReason.Aborted);
    }
}
