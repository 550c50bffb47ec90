package com.veldenia.smma.session;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;

/**
 * Listener of an EnrollSession.
 */
public interface EnrollListener extends RecognizerSession.RecognitionSessionListener<MultiEnroller, EnrollParams> {
    /**
     * Called before a completed enrollment is saved.
     */
    public abstract void onSavingEnrollment(EnrollSession session);
}
