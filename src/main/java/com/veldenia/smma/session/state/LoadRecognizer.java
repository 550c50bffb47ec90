/*
 * Builds the recognizer on the session's background executor, stores it on the session, then exits
 * with the incoming reason. An abort sets a flag and exits with Aborted at once. The background
 * task, when it finishes, still stores the recognizer but does not exit again. A failure in
 * building or storing exits with the exception instead of a reason.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates the recognizer from the session parameters on a background thread.
 *
 */
public class LoadRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        extends RecognizerSessionState<T, P, C>
{

    /**
     * Shared between the thread calling abortAuthentication and the background load task.
     */
    AtomicBoolean _aborted = new AtomicBoolean(false);

    public LoadRecognizer(C recognitionSession) {
        super(recognitionSession);

    }

    @Override
    public void entered() {
        // Loading starts only when the previous state exited with None; otherwise the reason is
        // passed on without loading.
        if (_lastExitReason == ExitReason.None) {

            _recognitionSession.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        T recognizer = _recognitionSession.getParams().makeRecognizer();
                        _recognitionSession.setRecognizer(recognizer);
                        // Checked only after storing, so an aborted load still leaves its
                        // recognizer set on the session.
                        if (!_aborted.get()) {
                            exit(_lastExitReason);
                        }
                    } catch (Exception ex){
                        _logger.error("{}", ex);
                        // Exceptions from makeRecognizer or setRecognizer end the state with that
                        // error rather than an exit reason.
                        exit(ex);
                    }
                }});
        } else {
            exit(_lastExitReason);
        }
    }

    public void abortAuthentication(ExitReason exitReason) {
        _logger.warn("Aborted");

        _aborted.set(true);

        exit(ExitReason.Aborted);
    }

    @Override
    public boolean isForeground() { return false; }

}
