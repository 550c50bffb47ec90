/*
 * Runs a recognition session as a chain of Bolts tasks, one state object per step, and acts as the
 * hub that those states and the data providers call back into. start builds the chain through
 * overridable create...State hooks, which AuthSession and EnrollSession extend. enter records the
 * current foreground state. Data-provider, timeout, abort and unPause calls are forwarded to that
 * state, and any exception becomes an exit of the state on the session executor. Session listeners
 * get lifecycle events, state listeners get raw face and voice updates, and teardown clears both
 * lists and the session's references.
 */
package com.veldenia.smma.session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.state.GetPermissions;
import com.veldenia.smma.session.state.LoadRecognizer;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.PreStarted;
import com.veldenia.smma.session.state.RecognizerSessionState;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.StartDataProviders;
import com.veldenia.smma.session.state.StartRecognizer;
import com.veldenia.smma.session.state.StopDataProviders;
import com.veldenia.smma.session.state.StopRecognizer;
import com.veldenia.smma.session.state.Stopped;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.util.BoltsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages a general recognition session.
 * <p/>
 * RecognitionStateListeners receive raw recognizer state updates for face and voice.
 * <p/>
 * RecognitionSessionListeners receive higher level callbacks such as pre-start, start, pause and finish of a
 * session.
 */
@SuppressWarnings("unchecked")
public class RecognizerSession<T extends MultiRecognizer, P extends SmmaParams<T>, U extends RecognizerSession.RecognitionSessionListener<T, P>, C extends RecognizerSession<T, P, U, C>>
        implements RecognizerDataProvider.RecognitionDataListener, TimeoutProvider.TimeoutListener {

    /**
     * onRecognitionSessionFinished receives the reason read back from the session result, which
     * recognitionFinished stores just before calling it.
     */
    public interface RecognitionSessionListener<T extends MultiRecognizer, P extends SmmaParams<T>> {
        public abstract void onRecognitionSessionPreStart(P params);

        public abstract void onRecognitionSessionStarted(P params, T recognizer);

        public abstract void onRecognitionSessionFinished(ExitReason reason, T recognizer);

        public abstract void onRegeneration();

        public abstract void onRecognitionSessionPaused();
    }

    /**
     * Raw recognizer updates go to _stateListeners, a list kept apart from the session listeners.
     */
    public interface RecognitionStateListener {
        public abstract void onFaceStateUpdated(FaceRecognizerState state);

        public abstract void onVoiceStateUpdated(VoiceRecognizerState state);

        public abstract void onFaceUnavailable();

        public abstract void onVoiceUnavailable();
    }

    /**
     * Created by the subclass constructors and cleared in teardown; setRecognizer and
     * recognitionFinished need it to be non-null.
     */
    protected RecognizerSessionResult<T, P> _sessionResult;

    protected P _params;

    /**
     * Typed as U so subclass listeners such as EnrollListener can receive their extra callbacks.
     */
    protected List<U> _listeners;

    protected List<RecognitionStateListener> _stateListeners;

    protected List<RecognizerDataProvider> _dataProviders;

    protected TimeoutProvider _timeoutProvider;
    protected TimeoutProvider _silenceTimeoutProvider;

    /**
     * Written through setLastException and setErrorCode and read only through their getters in
     * this class.
     */
    protected Exception _lastException;
    protected RecognizerDataProvider.DataProviderError _errorCode;

    /**
     * Set through setRecognizer, which also copies it into the session result.
     */
    protected T _recognizer;

    protected Activity _context;

    protected Executor _executor;
    protected Executor _backgroundExecutor;

    /**
     * _state holds the last foreground state passed to enter, and _backgroundState the last
     * background one. The callbacks read only _state, while abort also reaches _backgroundState.
     */
    protected RecognizerSessionState<T, P, C> _state;
    protected RecognizerSessionState<T, P, C> _backgroundState;

    protected File _sessionLogDir;

    protected Logger _logger = LoggerFactory.getLogger(getClass());


    public RecognizerSession(
            Activity context,
            P params,
            List<RecognizerDataProvider> dataProviders,
            TimeoutProvider timeoutProvider,
            TimeoutProvider silenceTimeoutProvider,
            Executor executor,
            Executor backgroundExecutor) {
        _context = context;

        _params = params;

        _dataProviders = new ArrayList<>();
        // The caller's list is copied, so later changes to it do not reach this session; a null
        // list throws here.
        _dataProviders.addAll(dataProviders);

        /*
        * By default the recognizer runs on the main thread.
        */
        _executor = (executor == null) ? new HandlerExecutor(new Handler(Looper.getMainLooper())) : executor;

        /*
        * By default non-recognizer tasks run on the Bolts background executor.
         */
        _backgroundExecutor = (backgroundExecutor == null) ? Task.BACKGROUND_EXECUTOR : backgroundExecutor;

        _listeners = new ArrayList<>();
        _stateListeners = new ArrayList<>();
        _timeoutProvider = timeoutProvider;
        _silenceTimeoutProvider = silenceTimeoutProvider;
        // Until a foreground state calls enter, the data-provider, timeout, abort and unPause
        // calls return without effect.
        _state = null;
    }

    public RecognizerSessionResult getSessionResult() {
        return _sessionResult;
    }

    public Activity getContext() {
        return _context;
    }

    public List<RecognizerDataProvider> getDataProviders() {
        return _dataProviders;
    }

    public void start() {
        // The chain below hangs off this source's task, so no step can run until setResult at the
        // end completes it.
        Task.TaskCompletionSource tcs = Task.create();

        Task<ExitReason> task = tcs.getTask();

        task = createPreStartState(task, getRecognitionSession());

        // One branch requests permissions and then starts data providers in that order, while the
        // other branch loads the recognizer.
        Continuation<ExitReason, ExitReason>[] dataProviderStates = new Continuation[] {
                createGetPermissionsState(),
                createStartDataProvidersState()
        };

        Continuation<ExitReason, ExitReason>[] recognizerStates = new Continuation[] {
                createLoadRecognizerState()
        };

        // The two branches join into one task whose result is chosen by the aggregator in
        // createParallelStates.
        task = createParallelStates(task, dataProviderStates, recognizerStates);

        // Subclasses insert steps by overriding these hooks; each receives the chain so far and
        // returns the extended task.
        task = createStartRecognizerState(task, getRecognitionSession());

        task = createRunningState(task, getRecognitionSession());

        // continueWithTask runs the stop steps even when an earlier step faulted or was cancelled,
        // so providers and recognizer are released on every path. The onSuccessTask steps above
        // are skipped in that case.
        task = task.continueWithTask(createStopDataProvidersState(), getExecutor());

        task = task.continueWithTask(createStopRecognizerState(), getExecutor());

        task = createStoppedState(task, getRecognitionSession());

        // None only seeds the chain; the PreStarted step is the first to receive it.
        tcs.setResult(ExitReason.None);
    }

    /**
     * Afterwards the data-provider, timeout, abort and unPause calls find a null _state and
     * return. _params and both executors are kept.
     */
    public void teardown() {
        _listeners.clear();
        _stateListeners.clear();
        _context = null;
        _recognizer = null;
        _dataProviders = null;
        _timeoutProvider = null;
        _silenceTimeoutProvider = null;
        _sessionResult = null;
        _state = null;
        _backgroundState = null;
    }

    public void addListener(U listener) {
        // Null listeners are dropped here, unlike addStateListener, which stores whatever it is
        // given.
        if (listener != null)
            _listeners.add(listener);
    }

    public void removeListener(U listener) {
        _listeners.remove(listener);
    }

    public void addStateListener(RecognitionStateListener listener) {
        _stateListeners.add(listener);
    }

    public void removeStateListener(RecognitionStateListener listener) {
        _stateListeners.remove(listener);
    }

    public RecognizerDataProvider.DataProviderError getErrorCode() {
        return _errorCode;
    }

    /**
     * Copies the current params through their JSON form into a fresh EnrollParams and returns that
     * object's regenerate output; a JSONException surfaces as an unchecked RuntimeException.
     */
    public byte[] regenerate() {
        try {
            EnrollParams params = new EnrollParams(getContext());
            params.fromJSON(getParams().toJSON());
            return params.regenerate();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onRecognitionData(byte[] data, int mode) {
        // _state is read once into a local so that a concurrent teardown or state change cannot
        // null it between the check and the call. The same pattern is used in the three provider
        // callbacks below.
        RecognizerSessionState<T, P, C> state = _state;
        if (state == null) {
            return;
        }

        try {
            state.onRecognitionData(data, mode);
        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    @Override
    public void onDataProviderReady(RecognizerDataProvider dataProvider) {
        RecognizerSessionState<T, P, C> state = _state;
        if (state == null) {
            return;
        }

        try {
            state.onDataProviderReady(dataProvider);
        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    @Override
    public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
        RecognizerSessionState<T, P, C> state = _state;
        if (state == null) {
            return;
        }

        try {
            state.onDataProviderReleased(dataProvider);
        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    @Override
    public void onDataProviderErrored(RecognizerDataProvider dataProvider, RecognizerDataProvider.DataProviderError errorCode) {
        RecognizerSessionState<T, P, C> state = _state;
        if (state == null) {
            return;
        }

        try {
            state.onDataProviderErrored(dataProvider, errorCode);
        } catch (Exception ex) {
            reportErrorOnMainThread(ex);
        }
    }

    public void onTimeout() {
        // A call without a provider always counts as the overall timeout, TimedOut.
        onTimeout(null);
    }

    @Override
    public void onTimeout(TimeoutProvider timeoutProvider) {
        RecognizerSessionState<T, P, C> state = _state;
        if (state == null) {
            return;
        }

        try {
            // Only the exact silence provider instance yields SilenceTimedOut; the main provider
            // or null gives TimedOut.
            ExitReason reason = (timeoutProvider != null && timeoutProvider == _silenceTimeoutProvider) ? ExitReason.SilenceTimedOut : ExitReason.TimedOut;
            _logger.debug("onTimeout {}", reason);
            state.exit(reason);
        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    public void abort() {
        abort(ExitReason.Aborted);
    }

    public void abort(ExitReason exitReason) {
        _logger.debug("abort: {}", exitReason);
        RecognizerSessionResult<T, P> result = _sessionResult;
        // The reason is recorded even when no state is active, and while GetPermissions is the
        // current state it is replaced by Perms.
        if (result != null)
            result.setExitReason((_state instanceof GetPermissions) ? ExitReason.Perms : exitReason);

        RecognizerSessionState<T, P, C> state = _state;
        if (state == null) {
            return;
        }

        try {
            // The foreground state and any background state are both told to abort with the
            // caller's reason, not with Perms.
            state.abortAuthentication(exitReason);
            if (_backgroundState != null)
                _backgroundState.abortAuthentication(exitReason);
        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    public boolean isPaused() {
        // True only while a Paused state is the current foreground state.
        return _state instanceof Paused;
    }

    public void unPause() {
        RecognizerSessionState<T, P, C> state = _state;
        if (state == null) {
            return;
        }

        try {
            state.unPause();
        } catch (Exception e) {
            reportErrorOnMainThread(e);
        }
    }

    public Exception getLastException() {
        return _lastException;
    }

    public Logger getLogger() {
        return _logger;
    }

    public P getParams() {
        return _params;
    }

    public T getRecognizer() {
        return _recognizer;
    }

    public void setRecognizer(T recognizer) {
        this._recognizer = recognizer;
        // Requires _sessionResult, which the subclass constructors create.
        _sessionResult.setRecognizer(recognizer);
    }

    public Executor getExecutor() {
        return _executor;
    }

    public Executor getBackgroundExecutor() {
        return _backgroundExecutor;
    }

    public RecognizerSessionState<T, P, C> getCurrentState() {
        return _state;
    }

    public TimeoutProvider getTimeoutProvider() {
        return _timeoutProvider;
    }

    public TimeoutProvider getSilenceTimeoutProvider() {
        return _silenceTimeoutProvider;
    }

    public void enter(RecognizerSessionState<T, P, C> state) {
        // Each state's isForeground decides its slot: a foreground state replaces _state, and a
        // background one replaces _backgroundState.
        if (state.isForeground()) {
            _state = state;
        } else {
            _backgroundState = state;
        }
    }

    public void exit(RecognizerSessionState<T, P, C> state) {
        // Only a background state clears its slot on exit. A foreground state stays in _state
        // until the next enter, so isPaused and the callbacks still see it.
        if (!state.isForeground()) {
            _backgroundState = null;
        }
    }

    public void setErrorCode(RecognizerDataProvider.DataProviderError errorCode) {
        _errorCode = errorCode;
    }

    public void setLastException(Exception lastException) {
        _lastException = lastException;
    }

    public void recognitionFinished(ExitReason reason) {
        _logger.debug("recognitionFinished: {}", reason);
        // Overwrites any reason stored earlier by abort. Listeners receive the value read back
        // from the result, and all of them are told even when one tears the session down or
        // removes a listener.
        _sessionResult.setExitReason(reason);
        ExitReason exitReason = _sessionResult.getExitReason();
        T recognizer = _recognizer;
        for (RecognitionSessionListener<T, P> listener : new ArrayList<>(_listeners)) {
            listener.onRecognitionSessionFinished(exitReason, recognizer);
        }
    }

    public void onRunning() {
        // Unlike recognitionFinished, these loops walk the live list, so a listener must not add
        // or remove session listeners while it is being called.
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionStarted(_params, _recognizer);
        }
    }

    public void onPreStart() {
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionPreStart(_params);
        }
    }

    public void onPaused() {
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionPaused();
        }
    }

    public void onRegeneration() {
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRegeneration();
        }
    }

    public void onFaceStateUpdated(FaceRecognizerState state) {
        // The same rule applies to state listeners during face and voice updates.
        for (RecognitionStateListener listener : _stateListeners) {
            listener.onFaceStateUpdated(state);
        }
    }

    public void onVoiceStateUpdated(VoiceRecognizerState state) {
        for (RecognitionStateListener listener : _stateListeners) {
            listener.onVoiceStateUpdated(state);
        }
    }

    public void onFaceUnavailable() {
        for (RecognitionStateListener listener : _stateListeners) {
            listener.onFaceUnavailable();
        }
    }

    public void onVoiceUnavailable() {
        for (RecognitionStateListener listener : _stateListeners) {
            listener.onVoiceUnavailable();
        }
    }

    protected void reportErrorOnMainThread(final Exception e) {
        // Errors are always delivered through the session executor, the main thread by default,
        // whatever thread raised them.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // _state is read when the runnable runs, not when the error occurred; after a
                // teardown there is no state left to exit.
                RecognizerSessionState<T, P, C> state = _state;
                if (state != null)
                    state.exit(e);
            }
        });
    }

    protected Task<ExitReason> createPreStartState(Task<ExitReason> task, C recognitionSession) {
        return task.onSuccessTask(new PreStarted(recognitionSession), getExecutor());
    }

    protected Task<ExitReason> createRunningState(Task<ExitReason> task, C recognitionSession) {
        return task.onSuccessTask(new Running(recognitionSession), getExecutor());
    }

    protected Task<ExitReason> createParallelStates(Task<ExitReason> parent, Continuation[] dataProviderStates, Continuation[] recognizerStates) {
        List<Task<ExitReason>> tasks = new ArrayList<>();
        // Both branches start from the same parent and run on the Bolts UI thread executor, not on
        // _executor.
        tasks.add(BoltsUtils.onSuccessChain(parent, Arrays.asList(recognizerStates), Task.UI_THREAD_EXECUTOR));
        tasks.add(BoltsUtils.onSuccessChain(parent, Arrays.asList(dataProviderStates), Task.UI_THREAD_EXECUTOR));

        return BoltsUtils.whenAll(tasks, new BoltsUtils.ResultAggregator<ExitReason>() {
            @Override
            public ExitReason getResult(List<ExitReason> results) {
                // Sorts the branch results into descending natural order of ExitReason and returns
                // the first one, the greatest; the given list is reordered in place.
                Collections.sort(results, Collections.reverseOrder());
                return results.get(0);
            }
        });
    }

    protected RecognizerSessionState<T, P, C> createGetPermissionsState() {
        // Shares the same copied provider list that StartDataProviders and StopDataProviders
        // receive.
        return new GetPermissions(getRecognitionSession(), _dataProviders);
    }

    protected RecognizerSessionState<T, P, C> createStartDataProvidersState() {
        return new StartDataProviders(getRecognitionSession(), _dataProviders);
    }

    protected RecognizerSessionState<T, P, C> createLoadRecognizerState() {
        return new LoadRecognizer(getRecognitionSession());
    }

    protected Task<ExitReason> createStartRecognizerState(Task<ExitReason> task, C recognitionSession) {
        return task.onSuccessTask(new StartRecognizer(getRecognitionSession()), getExecutor());
    }

    protected RecognizerSessionState<T, P, C> createStopRecognizerState() {
        return new StopRecognizer(getRecognitionSession());
    }

    protected RecognizerSessionState<T, P, C> createStopDataProvidersState() {
        return new StopDataProviders(getRecognitionSession(), _dataProviders);
    }

    protected Task<ExitReason> createStoppedState(Task<ExitReason> task, C recognitionSession) {
        // Uses continueWithTask, so Stopped runs whatever the outcome of the steps before it.
        return task.continueWithTask(new Stopped(recognitionSession), getExecutor());
    }

    /**
     * Returns this session typed as its concrete subclass.
     */
    protected C getRecognitionSession() {
        // The unchecked cast holds only when C is the runtime class of this object, as in
        // AuthSession and EnrollSession.
        return (C) this;
    }
}
