/*
 * Runs an enrollment session on RecognizerSession by inserting extra steps into its chain.
 * Enrollment space is reserved before the recognizer starts, an optional Paused step can follow,
 * and SaveEnrollment runs before the base Stopped step. The running step ends with Completed once
 * the recognizer reports enrollment done, under the minimum-time rule described on Enrolling.
 * savingEnrollment notifies every registered EnrollListener.
 */
package com.veldenia.smma.session;

import android.app.Activity;

import bolts.Task;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.result.EnrollSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.ReserveEnrollmentSpace;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.SaveEnrollment;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * This class manages an enrollment session.
 */
public class EnrollSession extends
        RecognizerSession<MultiEnroller, EnrollParams, EnrollListener, EnrollSession> {

    protected boolean _pauseBeforeRecognition;

    public EnrollSession(
            Activity context,
            EnrollParams enrollParams,
            List<RecognizerDataProvider> dataProviders,
            TimeoutProvider timeoutProvider,
            TimeoutProvider silenceTimeoutProvider) {
        // Null executors make the base constructor pick its defaults.
        this(context, enrollParams, dataProviders, timeoutProvider, silenceTimeoutProvider, null, null);
    }

    public EnrollSession(
            Activity context,
            EnrollParams enrollParams,
            List<RecognizerDataProvider> dataProviders,
            TimeoutProvider timeoutProvider,
            TimeoutProvider silenceTimeoutProvider,
            Executor executor,
            Executor backgroundExecutor) {
        super(context, enrollParams, dataProviders, timeoutProvider, silenceTimeoutProvider, executor, backgroundExecutor);
        // _sessionResult is assigned here, after super, because the base constructor leaves it
        // unset.
        _sessionResult = new EnrollSessionResult(enrollParams);
        _pauseBeforeRecognition = false;
    }

    public void savingEnrollment() {
        // Walks the live listener list, so a listener must not add or remove listeners inside
        // onSavingEnrollment.
        for (EnrollListener listener : _listeners) {
            listener.onSavingEnrollment(this);
        }
    }

    public void setPauseBeforeRecognition(boolean pauseBeforeRecognition) {
        _pauseBeforeRecognition = pauseBeforeRecognition;
    }

    @Override
    public Task<ExitReason> createStartRecognizerState(Task<ExitReason> task, EnrollSession session) {
        // Resulting order: reserve space, then optionally pause, then the base StartRecognizer
        // step, each one only after the previous one succeeded.
        task = task.onSuccessTask(
                new ReserveEnrollmentSpace(session),
                getExecutor());

        task = _pauseBeforeRecognition ?
               task.onSuccessTask(
                       new Paused(session, false),
                       getExecutor()) : task;

        return super.createStartRecognizerState(task, session);
    }

    @Override
    public Task<ExitReason> createRunningState(Task<ExitReason> task, EnrollSession session) {
            return task.onSuccessTask(new Enrolling(session), getExecutor());
    }

    @Override
    public Task<ExitReason> createStoppedState(Task<ExitReason> task, EnrollSession session) {
        // SaveEnrollment uses onSuccessTask, so it runs only if the steps before it succeeded. The
        // base Stopped step uses continueWithTask and still runs after a failure.
        task = task.onSuccessTask(
                new SaveEnrollment(session),
                getExecutor());

        return super.createStoppedState(task, session);
    }

    /**
     * In mode 1 enrollment exits as soon as the recognizer reports enrollment is done.
     *
     * Otherwise the recognizer must report enrollment is done and the session must have run for at least
     * FACE_ONLY_MIN_MS.
     */

    protected class Enrolling extends Running<MultiEnroller, EnrollParams, EnrollSession> {

        /**
         * Compared against the elapsed milliseconds reported by the session's main timeout
         * provider.
         */
        public static final int FACE_ONLY_MIN_MS = 6000;

        public Enrolling(EnrollSession session) {
            super(session);
        }

        /**
         * Example outside mode 1: if enrollment is done at 4500 ms elapsed, the result is false
         * and the session keeps running. A later callback at 6000 ms or more, with enrollment
         * still done, returns true.
         */
        protected boolean isEnrollmentDoneLongEnough() {
            boolean completed;
            if (EnrollSession.this._recognizer.usesMode(1)) {
                completed = _recognitionSession.getRecognizer().isEnrollmentDone();
            } else {
                completed = (_recognitionSession.getRecognizer().isEnrollmentDone() &&
                             EnrollSession.this._timeoutProvider.getElapsedTimeMS() >= FACE_ONLY_MIN_MS);
            }
            return completed;
        }

        @Override
        protected void onRecognitionDataReceived(int mode) {
            if (isEnrollmentDoneLongEnough()) {
                // The exit is queued on the session executor instead of being run inside the data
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
}
