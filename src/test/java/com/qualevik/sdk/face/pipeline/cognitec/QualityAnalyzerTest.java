/*
 * Runs QualityAnalyzer on synthetic face bitmaps under Robolectric and checks the result bundles
 * it hands to its callback. Most checks go through analyze, which moves the shadow clock forward
 * and then calls processBitmap, reading the bundle back as soon as that call returns. processFrame
 * instead delivers on another thread, so that check waits on a queue. Engine data written under
 * the files directory's "daon_quality" folder changes what the engine reports, and stop is called
 * between analyses where a test needs the next one to begin afresh.
 */
package com.qualevik.sdk.face.pipeline.cognitec;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.qualevik.sdk.face.Faces;
import com.qualevik.sdk.face.YUV;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumented, so that frame timestamps (System.currentTimeMillis) follow Robolectric's clock
@Config(instrumentedPackages = "com.qualevik.sdk.face")
public class QualityAnalyzerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test method, so every test gets its own analyzer and
     * no frame interval or engine state carries over between tests.
     */
    private final QualityAnalyzer qa = new QualityAnalyzer(ctx, 0);

    /**
     * Returns whatever bundle the callback stored during processBitmap, or null if the callback
     * has not run by the time processBitmap returns.
     */
    private Bundle analyze(Bitmap bitmap, long afterMs) {
        // The clock moves before the frame is handed over, so the gap since the previous frame is
        // exactly afterMs when frame throttling is checked.
        ShadowSystemClock.advanceBy(afterMs, TimeUnit.MILLISECONDS);
        Bundle[] out = new Bundle[1];
        // The one-element array lets the lambda hand its result out, because a lambda can only
        // capture effectively final locals.
        qa.processBitmap(bitmap, (mode, result, yuv) -> out[0] = result);
        return out[0];
    }

    @Test
    public void processBitmapAndFrameDeliverQuality() throws Exception {
        Bundle face = analyze(Faces.face(44, 90), 200);
        assertTrue(face.getBoolean("result.face.found"));
        assertTrue(face.getBoolean("result.global.quality"));
        assertEquals(44, face.getInt("result.eyes.distance.score"));
        assertFalse(analyze(Faces.blank(), 200).getBoolean("result.face.found"));
        // the same face blurred (shrunk, then enlarged smoothly) is found, but not sharp
        assertTrue(face.getBoolean("result.sharpness"));
        // The bitmap is shrunk to 20x27 and filtered back up to 120x160, which leaves the face
        // detectable but removes the fine detail that sharpness is judged on.
        Bundle blurred = analyze(Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(Faces.face(44, 90), 20, 27, true), 120, 160, true), 200);
        assertTrue(blurred.getBoolean("result.face.found"));
        assertFalse(blurred.getBoolean("result.sharpness"));

        LinkedBlockingQueue<Bundle> delivered = new LinkedBlockingQueue<>();
        ShadowSystemClock.advanceBy(200, TimeUnit.MILLISECONDS);
        // The result arrives on another thread, so it is queued and polled for up to 20 seconds; a
        // poll that times out returns null and the assertion below then fails.
        qa.processFrame(new YUV(Faces.face(44, 90)), null, (mode, result, yuv) -> delivered.add(result));
        Bundle frame = delivered.poll(20, TimeUnit.SECONDS);
        qa.stop();
        assertTrue(frame.getBoolean("result.face.found"));
    }

    @Test
    public void onResultSetsFrameInterval() {
        Bundle fps = new Bundle();
        fps.putInt("quality.settings.framerate", 2);
        // A framerate of 2 gives a 500 ms minimum gap between analysed frames, and the empty
        // bundle that follows leaves that setting unchanged.
        qa.onResult(fps);
        qa.onResult(new Bundle());
        assertFalse(analyze(Faces.face(44, 90), 500).isEmpty());
        // 499 ms after the last analysed frame the frame is skipped, yet the callback still
        // receives a bundle, an empty one, so analyze does not return null.
        assertTrue(analyze(Faces.face(44, 90), 499).isEmpty());
        // One more millisecond brings the gap to 500 ms since the last analysed frame, which shows
        // that a skipped frame does not restart the interval.
        assertFalse(analyze(Faces.face(44, 90), 1).isEmpty());
        fps.putInt("quality.settings.framerate", -5);
        qa.onResult(fps);
        // After a framerate of -5, a frame only 1 ms later is still analysed.
        assertFalse(analyze(Faces.face(44, 90), 1).isEmpty());
    }

    @Test
    public void engineDataKeptConfigRecopiedEngineRestartsAfterStop() throws Exception {
        // the fileset in place is kept: every frame faceless
        File folder = new File(ctx.getFilesDir(), "daon_quality");
        FileUtils.write(new File(folder, "fileset_face.dat"),
                "face.spread=1000\neyes.top=0.2\neyes.bottom=0.5\ngrid=16\n", "UTF-8");
        FileUtils.write(new File(folder, "DaonFaceQualityConfig.xml"), "broken", "UTF-8");
        Bundle b = analyze(Faces.face(44, 90), 200);
        assertFalse(b.getBoolean("result.face.found"));
        // Exposure is still reported for a frame in which no face is found.
        assertTrue(b.getBoolean("result.exposure"));
        qa.stop();
        b = analyze(Faces.face(44, 90), 200);
        // With the same files still in place, the first analysis after stop reports an exposure
        // score of 130.
        assertEquals(130, b.getInt("result.exposure.score"));
    }

    @Test
    public void failedEngineStartReportedThenRetried() throws Exception {
        // engine data without the detector's parameters: the engine does not start
        File data = new File(ctx.getFilesDir(), "daon_quality/fileset_face.dat");
        FileUtils.write(data, "grid=16\n", "UTF-8");
        assertEquals("Quality engine not started", analyze(Faces.face(44, 90), 200).getString("message"));
        data.delete();
        // Once the file is deleted, the next frame finds a face, so a failed start is attempted
        // again on a later frame.
        assertTrue(analyze(Faces.face(44, 90), 200).getBoolean("result.face.found"));
    }
}
