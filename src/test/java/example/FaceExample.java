/*
 * Exercises the face SDK under Robolectric with native graphics and prints what each part
 * computes, running the parts one after another in a single test. The matcher and the quality
 * analyzer answer through callbacks, so their results land in the shared out array or a queue, and
 * the test waits for them with await or poll. The liveness recognizers, the file and camera
 * helpers and the score buffer are called directly. The images come from the statically imported
 * Faces helpers.
 */
package example;

import static com.qualevik.sdk.face.Faces.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;

import com.qualevik.sdk.face.CameraTools;
import com.qualevik.sdk.face.FileTools;
import com.qualevik.sdk.face.ScoreBuffer;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.liveness.SensoryFaceRecognizer;
import com.qualevik.sdk.face.pipeline.cognitec.CognitecFaceRecognizer;
import com.qualevik.sdk.face.pipeline.cognitec.QualityAnalyzer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.qualevik.sdk.face")
public class FaceExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Security.addProvider(new BouncyCastleProvider());

        CognitecFaceRecognizer matcher = new CognitecFaceRecognizer(ctx, null, 0);
        Bundle[] out = new Bundle[4];
        // Enrollment is sent only once isReady holds; await polls the given condition, and each
        // callback stores its extras in its own slot of out.
        await(matcher::isReady);
        matcher.enroll(face(44, 90), (extras, yuv) -> out[0] = extras);
        // Both verifies are sent only after the enrollment answer has arrived; the first repeats
        // the enrolled image's arguments, and the second uses different ones.
        await(() -> out[0] != null);
        matcher.verify(face(44, 90), (extras, yuv) -> out[1] = extras);
        matcher.verify(face(56, 70), (extras, yuv) -> out[2] = extras);
        // A blank image is enrolled as a fourth request, and its extras are printed whole.
        matcher.enroll(blank(), (extras, yuv) -> out[3] = extras);
        await(() -> out[1] != null && out[2] != null && out[3] != null);
        System.out.println("Matcher: enrolled " + out[0] + "; score of the same face "
                + out[1].getFloat("result.face.recognition.score") + ", of another "
                + out[2].getFloat("result.face.recognition.score") + "; blank image " + out[3]);

        SensoryFaceRecognizer still = new SensoryFaceRecognizer(ctx, 0);
        SensoryFaceRecognizer moving = new SensoryFaceRecognizer(ctx, 0);
        // Each recognizer gets seven frames: still always gets stripes(0), while moving gets
        // stripes(0) to stripes(6); only the seventh answer of each is kept in out and printed.
        for (int i = 0; i < 7; i++) {
            out[0] = still.analyze(stripes(0), 16, 16);
            out[1] = moving.analyze(stripes(i), 16, 16);
        }
        System.out.println("Liveness of still frames " + out[0] + "; of moving frames " + out[1]);

        QualityAnalyzer quality = new QualityAnalyzer(ctx, 0);
        LinkedBlockingQueue<Bundle> results = new LinkedBlockingQueue<>();
        // Robolectric's clock moves only when advanced, so each submission is stamped 200 ms after
        // the one before it.
        ShadowSystemClock.advanceBy(200, TimeUnit.MILLISECONDS);
        quality.processBitmap(face(44, 90), (mode, result, yuv) -> results.add(result));
        ShadowSystemClock.advanceBy(200, TimeUnit.MILLISECONDS);
        quality.processFrame(new YUV(blank()), null, (mode, result, yuv) -> results.add(result));
        // Each poll waits up to 20 seconds, and the labels are paired with the answers in the
        // order they arrive.
        for (String image : new String[] {"face", "blank image"}) {
            Bundle r = results.poll(20, TimeUnit.SECONDS);
            System.out.println("Quality of the " + image + ": face found " + r.getBoolean("result.face.found")
                    + ", exposure " + r.getInt("result.exposure.score")
                    + ", eye distance " + r.getInt("result.eyes.distance.score")
                    + ", global quality " + r.getFloat("result.global.quality.score"));
        }
        quality.stop();

        // The file is read back by a path built from the internal storage folder and the same
        // name.
        FileTools.writeInternalStorage(ctx, "note.bin", new byte[] {7, 8, 9});
        System.out.println("FileTools read back "
                + Arrays.toString(FileTools.read(FileTools.getInternalStorageFolder(ctx) + "/note.bin")));
        // The shadow camera service starts with no cameras, so camera "1" is registered before
        // CameraTools asks about the front camera.
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", camera(0, 270, 1));
        System.out.println("CameraTools: front sensor orientation " + CameraTools.getSensorOrientation(ctx, true)
                + ", hardware level " + CameraTools.getHardwareSupportLevel(ctx, true));
        ScoreBuffer<String> buffer = new ScoreBuffer<>(3, 1000);
        for (float score : new float[] {0.4f, 0.8f, 0.6f}) {
            buffer.add("score " + score, score);
        }
        System.out.println("ScoreBuffer best: " + buffer.getBest());
    }
}
