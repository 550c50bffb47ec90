/*
 * Implements face enrollment and 1:1 verification on the Cognitec recognizer, keeping the
 * enrollment template encrypted in SecureStorage under one fixed entry name. Construction loads
 * any stored template on the calling thread and starts native initialization on a background
 * thread. The enroll, verify and processBitmap paths each start their own thread, which waits for
 * initialization if needed and then posts the result to the main-thread handler. Continuous frames
 * go through the inherited queue via processFrame: process turns each frame into a rotated bitmap
 * and matches it, and hasContent suppresses scores that barely changed. initializing, initialized
 * and initLock coordinate the init thread with threads waiting on it.
 */
package com.qualevik.sdk.face.pipeline.cognitec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.cognitec.jfrsdk.EnrollmentProcessor;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.face.BitmapTools;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.pipeline.FaceRecognizer;
import com.qualevik.sdk.face.pipeline.FrameProcessor;
import com.qualevik.sdk.face.rec.Cognitec;

public class CognitecFaceRecognizer extends FrameProcessor
                                    implements FaceRecognizer {

    /**
     * Storage entry for the encrypted template, shared by loadTemplate, enrollBitmap,
     * deleteEnrollment and the static hasEnrollment check.
     */
    private final static String TEMPLATE_FILE = "face-template.enc";

    private Context context;
    private Cognitec recognizer;
    private SecureStorage storage;

    /**
     * scoreLock guards writes to lastScore, the previous frame's score that hasContent compares
     * against.
     */
    private final Object scoreLock = new Object();
    private float lastScore = 0;

    /**
     * initializing is true while an init thread runs, and initialized holds its outcome; initLock
     * is the monitor that awaitInitialization waits on and the init thread notifies.
     */
    private boolean initializing;
    private boolean initialized;
    private final Object initLock = new Object();

    /* Frame rotation in degrees */
    private int rotation;

    /**
     * Initializes Cognitec recognizer.
     * @param frameRotation Frame rotation in degrees.
     */
    public CognitecFaceRecognizer(Context ctx, SecureStorage storage, int frameRotation) {
        this.context = ctx;
        this.rotation = frameRotation;
        this.storage = storage;

        // A null storage falls back to the factory default, so later code can use this.storage
        // directly.
        if (storage == null) {
            this.storage = SecureStorageFactory.getStorageInstance(ctx);
        }

        // Without the recognizer class, a dialog is shown and the recognizer is neither created,
        // nor loaded with the template, nor initialized.
        if (this.isLibraryAvailable()) {
            // The recognizer must exist before loadTemplate calls recognizer.enroll; the template
            // loads synchronously and initialization runs in the background.
            this.recognizer = new Cognitec();
            loadTemplate();
            initializeAsync();
        } else {
            showModuleNotFound(ctx);
        }
    }

    /**
     * Initializes native library in background.
     */
    private synchronized void initializeAsync() {
        // At most one init thread runs at a time; once it finishes, initializing is false again,
        // so a later call (reached through awaitInitialization only while initialized is false)
        // starts a fresh attempt.
        if (initializing) return;
        initializing = true;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is written before taking initLock; clearing initializing and calling
                // notifyAll under the lock wakes threads blocked in awaitInitialization.
                initialized = recognizer.initialize(context);
                if (!initialized) {
                    Log.e("FaceSdk", "Failed to initialize recognizer.");
                }
                synchronized (initLock) {
                    initializing = false;
                    initLock.notifyAll();
                }
            }
        });
        worker.start();
    }

    @Override
    public synchronized void stop() {
        // Stops the inherited frame worker first, then marks the recognizer uninitialized so the
        // next enroll or verify triggers a new initialization before it is used.
        super.stop();
        initialized = false;
        initializing = false;
        recognizer.stop();
    }

    @Override
    public void setFrameSize(int w, int h) {
        // Eye distance limits are 15 and 420 pixels relative to the shorter frame side; for
        // 1280x720 that gives min 15/720 ≈ 0.021 and max 420/720 ≈ 0.583.
        if (w > h) {
            recognizer.setMinRelativeEyeDistance(15f / h);
            recognizer.setMaxRelativeEyeDistance(420f / h);
        } else {
            recognizer.setMinRelativeEyeDistance(15f / w);
            recognizer.setMaxRelativeEyeDistance(420f / w);
        }
    }

    /**
     * Indicates if the required recognition components are available.
     */
    public boolean isLibraryAvailable() {
        boolean isAvailable = false;
        try {
            // A ClassNotFoundException leaves isAvailable false, which makes the constructor show
            // the module-not-found dialog instead of creating the recognizer.
            Class.forName("com.qualevik.sdk.face.rec.Cognitec");
            isAvailable = true;
        } catch (ClassNotFoundException e) { }
        return isAvailable;
    }

    private void loadTemplate() {
        // Any exception from reading or enrolling is swallowed, so construction continues and
        // isEnrolled reflects whatever state the recognizer ended in.
        try {
            byte[] enc = this.storage.read(TEMPLATE_FILE);
            recognizer.enroll(enc);
        } catch (Exception e) { }
    }

    @Override
    public boolean isEnrolled() {
        return recognizer.isEnrolled();
    }

    public static boolean hasStoredEnrollment(Context ctx) {
        return hasEnrollment(ctx, null);
    }

    /**
     * Checks storage only, without a recognizer, so it works before one is constructed; a null
     * storage uses the factory default as the constructor does.
     */
    public static boolean hasEnrollment(Context ctx, SecureStorage storage) {
        if (storage == null) {
            return SecureStorageFactory.getStorageInstance(ctx).exists(TEMPLATE_FILE);
        } else {
            return storage.exists(TEMPLATE_FILE);
        }
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    /**
     * Starts initialization if needed and blocks until the recognizer
     * signals completion or 30 seconds have passed.
     */
    public void awaitInitialization() {
        // If an init thread is already running, this returns at once, so several waiters share one
        // initialization.
        initializeAsync();

        synchronized (initLock) {
            try {
                // Waits up to 30 seconds, unless init has already ended. It returns early on notify
                // or interrupt, so callers recheck initialized afterwards.
                if (initializing) initLock.wait(30000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Enrolls user from a YUV frame.
     * The YUV frame is rotated to match the preferred orientation
     * before it gets processed.
     */
    @Override
    public void enroll(YUV yuv, final EnrollCallback callback) {
        // Rotating by rotation degrees before the bitmap path means templates are built from the
        // oriented image.
        Bitmap bitmap = yuv.toBitmap();
        bitmap = BitmapTools.rotate(bitmap, rotation);
        enroll(bitmap, callback);
    }

    /**
     * Enrolls user from a bitmap.
     * @param bitmap The bitmap.
     * @param callback The callback.
     */
    @Override
    public void enroll(final Bitmap bitmap, final EnrollCallback callback) {
        // Runs on a new thread because awaitInitialization can block for up to 30 seconds; if
        // initialization still fails, nothing is enrolled and the callback is not called.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) awaitInitialization();
                if (initialized) {
                    enrollBitmap(bitmap, callback);
                }
            }
        });
        worker.start();
    }

    private void enrollBitmap(final Bitmap bitmap, final EnrollCallback callback) {
        // Error codes: -1 no face, -2 multiple faces, -3 one or both eyes missing, -4 bad sample
        // quality; any other exception leaves extras empty.
        final Bundle extras = new Bundle();
        try {
            byte[] enc = recognizer.getEnrollTemplate(bitmap);
            if (enc != null) {
                // The template is persisted before the recognizer loads it; if write throws, the
                // in-memory enrollment is unchanged and extras stay empty.
                this.storage.write(TEMPLATE_FILE, enc);
                recognizer.enroll(enc);
                extras.putBoolean("result.face.enroll.enrolled", true);
            }
        } catch (EnrollmentProcessor.BothEyesNotFound | EnrollmentProcessor.RightEyeNotFound
                | EnrollmentProcessor.LeftEyeNotFound e) {
            extras.putInt("result.face.enroll.error", -3);
        } catch (EnrollmentProcessor.BadSampleQuality e) {
            extras.putInt("result.face.enroll.error", -4);
        } catch (EnrollmentProcessor.MultipleFacesFound e) {
            extras.putInt("result.face.enroll.error", -2);
        } catch (EnrollmentProcessor.NoFaceFound e) {
            extras.putInt("result.face.enroll.error", -1);
        } catch (Exception e) { }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The callback runs on the main thread and receives a YUV rebuilt from the rotated
                // bitmap, not the caller's original frame.
                callback.onEnrolled(extras, new YUV(bitmap));
            }
        });
    }

    /**
     * Verifies 1:1 from a YUV frame.
     * The YUV frame is rotated to match the preferred orientation
     * before it gets processed.
     */
    @Override
    public synchronized void verify(YUV yuv, final VerifyCallback callback) {
        // The rotated bitmap goes to matchBitmap, which recycles it, while the callback receives
        // the caller's unrotated yuv.
        Bitmap bitmap = yuv.toBitmap();
        bitmap = BitmapTools.rotate(bitmap, rotation);
        final Bitmap bmp = bitmap;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) awaitInitialization();
                if (initialized) {
                    final Bundle extras = matchBitmap(bmp);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVerified(extras, yuv);
                        }
                    });
                }
            }
        });
        worker.start();
    }

    @Override
    public synchronized void verify(Bitmap bitmap, final VerifyCallback callback) {
        // The YUV is built before the thread starts because matchBitmap recycles the bitmap after
        // matching.
        final YUV yuv = new YUV(bitmap);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) awaitInitialization();
                if (initialized) {
                    final Bundle extras = matchBitmap(bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVerified(extras, yuv);
                        }
                    });
                }
            }
        });
        worker.start();
    }

    @Override
    public void processFrame(YUV yuv, Bundle param, ResultCallback callback) {
        // User must be enrolled to use this mode
        if (!isEnrolled()) return;
        // Queue capacity 2, every 10th frame is considered for processing.
        enqueue(yuv, param, 2, 10, callback);
    }

    @Override
    public void processBitmap(final Bitmap bitmap, final ResultCallback callback) {
        // User must be enrolled to use this mode
        if (!isEnrolled()) return;

        // Results go to ResultCallback with a null frame, and hasContent is not applied here, so
        // every score is delivered.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) awaitInitialization();
                if (initialized) {
                    final Bundle extras = matchBitmap(bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.deliver(getModeName(), extras, null);
                        }
                    });
                }
            }
        });
        worker.start();
    }

    private Bundle matchFrame(YUV yuv) {
        // Runs on the FrameProcessor worker via process and may block it while waiting for
        // initialization; an OutOfMemoryError yields an empty Bundle, which hasContent reads as
        // score 0 and delivers.
        if (!initialized) awaitInitialization();
        if (initialized) {
            try {
                Bitmap bitmap = yuv.toBitmap();
                bitmap = BitmapTools.rotate(bitmap, rotation);
                return matchBitmap(bitmap);
            } catch (OutOfMemoryError e) {
                Log.e("FaceSdk", "Out of memory. Cannot create bitmap for matching.");
            }
        }
        return new Bundle();
    }

    private Bundle matchBitmap(Bitmap bitmap) {
        // Without an enrollment the bundle stays empty; an exception from match is reported as
        // score 0 instead of being thrown.
        final Bundle extras = new Bundle();
        if (isEnrolled()) {
            try {
                extras.putFloat("result.face.recognition.score",
                        recognizer.match(bitmap, rotation).score);
            } catch (Exception e) {
                extras.putFloat("result.face.recognition.score", 0);
            }
        }
        // The bitmap is recycled here in every case, so callers must not use it after matchBitmap
        // returns.
        if (bitmap != null) bitmap.recycle();
        return extras;
    }

    @Override
    public void deleteEnrollment() {
        // Stops frame processing and resets initialization, then removes the stored template and
        // clears the in-memory one with a null enroll.
        stop();
        this.storage.remove(TEMPLATE_FILE);
        recognizer.enroll(null);
    }

    @Override
    public Bundle process(YUV yuv, Bundle extras) {
        return matchFrame(yuv);
    }

    /* A result is delivered when the score is 0 or has changed
     * by more than 0.01 since the last result.
     */
    @Override
    public boolean hasContent(Bundle result) {
        // A missing score reads as 0, so empty bundles are delivered; with lastScore 0.50, 0.505
        // is suppressed and 0.52 is delivered, and lastScore updates either way, so drift of 0.005
        // per frame is never delivered.
        float score = result.getFloat("result.face.recognition.score");
        boolean hasContent = score == 0 ||
                Math.abs(score - lastScore) > 0.01f;
        synchronized (scoreLock) {
            lastScore = score;
        }
        return hasContent;
    }

    @Override
    public void onResult(Bundle extras) {
        // Not implemented
    }

    @Override
    public String getModeName() {
        // Passed to ResultCallback.deliver and inserted into the module-not-found message.
        return "verification";
    }
}
