package com.veldenia.smma.session.state;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Base class for RecognitionSession State objects. Through
 * the course of an RecognitionSession, the session can be in different
 * states and from state to state has the same external API, but different
 * results, meaning it will do different things with the data provided to
 * the RecognitionSession depending on which state it's in.
 *
 */
public abstract class RecognizerSessionState<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
        implements Continuation<ExitReason, Task<ExitReason>>, RecognizerDataProvider.RecognitionDataListener
{

    /**
     * Each state is a Bolts continuation: then() creates a fresh task, enters, and returns it;
     * completing it through exit() passes a reason to the next state.
     */
    protected C _recognitionSession;
    protected Logger _logger;
    protected List<RecognizerDataProvider> _dataProviders;

    protected ExitReason _lastExitReason;
    protected Exception _lastError;



    protected Task<ExitReason> _task;
    protected Task.TaskCompletionSource _taskCompletionSource;

    public RecognizerSessionState(C recognitionSession) {
        _recognitionSession = recognitionSession;
        _logger = _recognitionSession.getLogger();
        _dataProviders = new ArrayList<RecognizerDataProvider>();
    }

    public RecognizerSessionState(C recognitionSession, List<RecognizerDataProvider> dataProviders) {
        this(recognitionSession);
        _dataProviders.addAll(dataProviders);
    }

    @Override
    public Task<ExitReason> then(Task<ExitReason> task) throws Exception {

        // The task exists before entered() runs, so an exit() from inside entered() can complete
        // it.
        _taskCompletionSource = Task.create();
        _task = _taskCompletionSource.getTask();

        // Faulted gives Error with the stored exception; cancelled also gives Error, since
        // exit(Error) cancels; otherwise the result is the incoming reason.
        if (task.isFaulted()) {
            _lastExitReason = ExitReason.Error;
            _lastError = task.getError();
            if (_lastError != null) _recognitionSession.setLastException(_lastError);
        } else if (task.isCancelled()) {
            _lastExitReason = ExitReason.Error;
        } else {
            _lastExitReason = task.getResult();
        }

        if (_lastExitReason == ExitReason.Error && _lastError != null) {
            _logger.error("Error", _lastError);
        }

        if (shouldLogExecution())
            _logger.debug("Entered {} ({})", getClass().getSimpleName(), Thread.currentThread().getName());
        // The session is told about this state before entered() runs.
        _recognitionSession.enter(this);
        entered();

        return _task;
    }

    /**
     * Recognition session and subclasses will call this method when the
     * state will have done the work it needs to and will now switch to
     * another state or finish the session
     * */
    public final synchronized void exit(ExitReason reason)
    {
        // Only the first exit counts; later calls from aborts, callbacks or provider errors return
        // here. synchronized so two threads cannot both complete the task.
        if (_task.isCancelled() || _task.isCompleted() || _task.isFaulted())
            return;

        _recognitionSession.exit(this);
        exited();

        ExitReason overallExit = _recognitionSession.getSessionResult().getExitReason();
        // None gives way to the session's overall exit reason when that is set.
        if (reason == ExitReason.None && overallExit != ExitReason.None) reason = overallExit;
        _logger.debug("Exit {} ({}) {}", getClass().getSimpleName(), Thread.currentThread().getName(), reason);

        // Error is signalled by cancelling the task, which the next then() reads back as Error
        // without an exception.
        if (reason != ExitReason.Error) {
            _taskCompletionSource.setResult(reason);
        } else {
            _taskCompletionSource.setCancelled();
        }
    }

    /**
     * Recognition session and subclasses will call this method when the
     * state will have done the work it needs to and will now switch to
     * another state or finish the session
     * */
    public final synchronized void exit(Exception exception)
    {
        if (_task.isCancelled() || _task.isCompleted() || _task.isFaulted())
            return;

        // A failure during cleanup is logged and does not stop the task from faulting with the
        // original exception.
        try {
            _recognitionSession.exit(this);
            exited();
        } catch (Exception ex) {
            _logger.error("Additional exception encountered while exiting due to error", ex);
        }
        _logger.debug("Exit with error " + getClass().getSimpleName());
        _taskCompletionSource.setError(exception);
    }


    /**
     * When an RecognitionSession enters a state it will call this method
     * */
    protected void entered() { }
    /**
     * When an RecognitionSession exits a state it will call this method
    * */
    protected  void exited() {}

    public boolean isForeground() { return true; }

    protected boolean shouldLogExecution() { return true; }

    /**
     * States that accept aborts or unpausing override these; elsewhere the call only logs a
     * warning.
     */
    public void abortAuthentication(ExitReason exitReason) {
        _logger.warn("Unexpected abortAuthentication()");
    }

    public void unPause() {
        _logger.warn("Unexpected unPause()");
    }

    @Override
    public void onRecognitionData(byte[] buffer, int mode) {
        // mode 1 is audio data, anything else image data
        _logger.debug("Unexpected onRecognitionData {} ({}) {}", getClass().getSimpleName(), Thread.currentThread().getName(), mode == 1 ? "VOICE" : "FACE");
    }

    @Override
    public void onDataProviderReady(RecognizerDataProvider provider) {
        _logger.debug("Unexpected onDataProviderReady {} ({})", getClass().getSimpleName(), Thread.currentThread().getName());
    }

    @Override
    public void onDataProviderReleased(RecognizerDataProvider provider) {
        _logger.debug("Unexpected onDataProviderReleased {} ({})", getClass().getSimpleName(), Thread.currentThread().getName());
    }

    @Override
    public void onDataProviderErrored(RecognizerDataProvider provider, final RecognizerDataProvider.DataProviderError errorCode) {
        // Provider errors arrive on provider threads; they are moved to the session executor, and
        // the error code is set before exit so it is present when the next state runs.
        _recognitionSession.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                _recognitionSession.setErrorCode(errorCode);
                exit(ExitReason.Error);
            }
        });
    }
}
