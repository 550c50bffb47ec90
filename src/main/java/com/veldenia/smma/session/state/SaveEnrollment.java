/*
 * Final enrollment step. The reserve file is always deleted, and only a Completed session is
 * saved. The save runs on the background executor, and its outcome, success or the thrown
 * exception, becomes the exit.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;

import org.apache.commons.io.FileUtils;

public class SaveEnrollment extends RecognizerSessionState<MultiEnroller, EnrollParams, EnrollSession> {
    public SaveEnrollment(EnrollSession session) {
        super(session);
    }

    @Override
    public void entered() {
        // Deleted before saving whatever the outcome, so the space held by ReserveEnrollmentSpace
        // is free for the write.
        FileUtils.deleteQuietly(ReserveEnrollmentSpace.getEnrollmentReserveFile(_recognitionSession.getContext()));

        if (_lastExitReason == ExitReason.Completed) {
            // Captured on the calling thread so the background task saves this exact enroller.
            final MultiEnroller enroller = _recognitionSession.getRecognizer();

            _recognitionSession.savingEnrollment();

            _recognitionSession.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _recognitionSession.getParams().saveEnrollment(_recognitionSession.getContext(), enroller);
                        exit(_lastExitReason);
                    } catch (Exception e) {
                        exit(e);
                    }
                }
            });
        } else {
            exit(_lastExitReason);
        }
    }
}
