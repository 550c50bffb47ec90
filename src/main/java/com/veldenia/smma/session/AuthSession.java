/*
 * Runs an authentication session on top of RecognizerSession. Its running step ends the session
 * with Completed as soon as the recognizer's authentication result names a non-empty user, and a
 * Paused step can optionally follow. It passes no silence timeout provider and builds its
 * StartDataProviders state with an extra false argument.
 */
package com.veldenia.smma.session;

import android.app.Activity;

import bolts.Task;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.result.AuthSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.RecognizerSessionState;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.StartDataProviders;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * This class manages an authentication session.
 */
public class AuthSession extends
        RecognizerSession<MultiAuthenticator, AuthParams, AuthListener, AuthSession> {

    protected boolean _pauseAfterRecognition = false;

    public AuthSession(
            Activity context,
            AuthParams authParams,
            List<RecognizerDataProvider> dataProviders,
            TimeoutProvider timeoutProvider,
            Executor executor,
            Executor backgroundExecutor) {
        super(context, authParams, dataProviders, timeoutProvider, null, executor, backgroundExecutor);
        // The base constructor leaves _sessionResult unset, so it is created here and must exist
        // before setRecognizer is called.
        _sessionResult = new AuthSessionResult(authParams);
    }

    public AuthSession(
            Activity context,
            AuthParams authParams,
            List<RecognizerDataProvider> dataProviders,
            TimeoutProvider timeoutProvider) {
        // Null executors make the base constructor fall back to the main-thread executor and the
        // Bolts background executor.
        this(context, authParams, dataProviders, timeoutProvider, null, null);
    }

    /**
     * Read only when start builds the chain, so changing it after start has no effect on that run.
     */
    public void setPauseAfterRecognition(boolean pauseAfterRecognition) {
        _pauseAfterRecognition = pauseAfterRecognition;
    }

    @Override
    public Task<ExitReason> createRunningState(Task<ExitReason> task, AuthSession session) {
        Task<ExitReason> recognizingState = task.onSuccessTask(
                new Authenticating(session),
                getExecutor());

        // Paused is attached with onSuccessTask, so it is skipped when the authenticating step
        // faulted or was cancelled.
        return _pauseAfterRecognition ?
            recognizingState.onSuccessTask(
                    new Paused(session, true),
                    getExecutor()) : recognizingState;
    }

    @Override
    protected RecognizerSessionState<MultiAuthenticator, AuthParams, AuthSession> createStartDataProvidersState() {
        return new StartDataProviders(
                getRecognitionSession(),
                _dataProviders,
                false);
    }

    protected class Authenticating extends Running<MultiAuthenticator, AuthParams, AuthSession> {

        public Authenticating(AuthSession session) {
            super(session);
        }

        @Override
        protected void onRecognitionDataReceived(int mode) {
            // Checked on every data callback; an empty user string means no match yet, so the
            // state keeps running.
            if (!_recognitionSession.getRecognizer().getAuthenticationResult().getUser().isEmpty()) {
                authenticated();
            }
        }

        protected void authenticated() {
            // The exit is queued on the session executor instead of running inside the data
            // callback.
            _recognitionSession.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    exit(ExitReason.Completed);
                }
            });
        }
    }
}
