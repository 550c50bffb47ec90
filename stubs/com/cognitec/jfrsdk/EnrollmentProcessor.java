// Stand-in for the face matching engine's enrollment processor: only the enrollment failures
// that CognitecFaceRecognizer catches.
package com.cognitec.jfrsdk;

public class EnrollmentProcessor {

    /** Common base of the enrollment failures. */
    public static class EnrollmentException extends Exception {
        public EnrollmentException(String message) {
            super(message);
        }
    }

    public static class NoFaceFound extends EnrollmentException {
        public NoFaceFound() {
            super("No face found");
        }
    }

    public static class MultipleFacesFound extends EnrollmentException {
        public MultipleFacesFound() {
            super("Multiple faces found");
        }
    }

    public static class BothEyesNotFound extends EnrollmentException {
        public BothEyesNotFound() {
            super("Both eyes not found");
        }
    }

    public static class LeftEyeNotFound extends EnrollmentException {
        public LeftEyeNotFound() {
            super("Left eye not found");
        }
    }

    public static class RightEyeNotFound extends EnrollmentException {
        public RightEyeNotFound() {
            super("Right eye not found");
        }
    }

    public static class BadSampleQuality extends EnrollmentException {
        public BadSampleQuality() {
            super("Bad sample quality");
        }
    }
}
