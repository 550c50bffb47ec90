package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;

import com.qualevik.sdk.face.CameraTools;
import com.qualevik.sdk.face.Faces;
import com.qualevik.sdk.face.FileTools;
import com.qualevik.sdk.face.ScoreBuffer;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.pipeline.cognitec.QualityAnalyzer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Face SDK: face matching, face quality, liveness and the helpers, on drawn faces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.qualevik.sdk.face")
public class FaceExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();

        System.out.println("Quality of a drawn face and of a blank image:");
        QualityAnalyzer quality = new QualityAnalyzer(ctx, 0);
        LinkedBlockingQueue<Bundle> results = new LinkedBlockingQueue<>();
        ShadowSystemClock.advanceBy(200, TimeUnit.MILLISECONDS);
        quality.processBitmap(Faces.face(44, 90), (mode, result, yuv) -> results.add(result));
        ShadowSystemClock.advanceBy(200, TimeUnit.MILLISECONDS);
        quality.processFrame(new YUV(Faces.blank()), null, (mode, result, yuv) -> results.add(result));
        for (int i = 0; i < 2; i++) {
            Bundle r = results.poll(20, TimeUnit.SECONDS);
            System.out.println("  face found " + r.getBoolean("result.face.found")
                    + ", exposure " + r.getInt("result.exposure.score")
                    + ", sharpness " + r.getInt("result.sharpness.score")
                    + ", eye distance " + r.getInt("result.eyes.distance.score")
                    + ", global quality " + r.getFloat("result.global.quality.score"));
        }
        quality.stop();

        FileTools.writeInternalStorage(ctx, "note.bin", new byte[] {7, 8, 9});
        byte[] read = FileTools.read(FileTools.getInternalStorageFolder(ctx) + "/note.bin");
        System.out.println("FileTools read back " + Arrays.toString(read));

        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
        System.out.println("CameraTools: front sensor orientation " + CameraTools.getSensorOrientation(ctx, true)
                + ", hardware level " + CameraTools.getHardwareSupportLevel(ctx, true));

        ScoreBuffer<String> buffer = new ScoreBuffer<>(3, 1000);
        buffer.add("frame 1", 0.4f);
        buffer.add("frame 2", 0.8f);
        buffer.add("frame 3", 0.6f);
        System.out.println("ScoreBuffer best of 0.4, 0.8, 0.6: " + buffer.getBest());
    }
}
