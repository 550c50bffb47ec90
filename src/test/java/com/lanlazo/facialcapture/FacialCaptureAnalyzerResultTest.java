/*
 * Checks how the analyzer result derives its good, unverified and spoof verdicts, and that set
 * copies another result's flags and verdicts.
 */
package com.lanlazo.facialcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanlazo.facialcapture.science.api.events.FacialCaptureAnalyzerResult;

import org.junit.Test;

public class FacialCaptureAnalyzerResultTest {

    /**
     * Joins the three verdicts as "good unverified spoof", so each state is checked in one
     * assertion.
     */
    private static String verdicts(FacialCaptureAnalyzerResult frame) {
        return frame.isFrameGood() + " " + frame.isFrameUnverified() + " " + frame.isFrameLivenessSpoof();
    }

    @Test
    public void frameVerdictsFollowTheErrorCodeAndSetCopiesEverything() {
        FacialCaptureAnalyzerResult good = new FacialCaptureAnalyzerResult(true, true, false, true, true, true,
                false, false, true, true, true);
        // Built from error code 100 it is unverified. setErrorCode(101) turns it to spoof, and
        // set(good) makes it good again.
        FacialCaptureAnalyzerResult frame = new FacialCaptureAnalyzerResult(100);
        assertEquals("true false false", verdicts(good));
        assertEquals("false true false", verdicts(frame));
        frame.setErrorCode(101);
        assertEquals("false false true", verdicts(frame));

        frame.set(good);
        assertEquals("true false false", verdicts(frame));
        assertTrue(frame.isFaceFound() && frame.isLivenessDetected() && frame.getEyesOpen() && frame.isQualityGood());
        assertFalse(frame.isBlinkDetected() || frame.isFaceTooClose());
    }
}
