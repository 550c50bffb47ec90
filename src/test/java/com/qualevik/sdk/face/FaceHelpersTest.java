/*
 * Robolectric tests of three helpers. FileTools reads and writes files in internal storage,
 * CameraTools reads orientation and hardware level from the camera service, and ScoreBuffer picks
 * the best recent nonzero score.
 */
package com.qualevik.sdk.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// instrumented, so that ScoreBuffer's clock (System.currentTimeMillis) is Robolectric's
@Config(instrumentedPackages = "com.qualevik.sdk.face")
public class FaceHelpersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void fileToolsWriteReadDelete() throws Exception {
        FileTools.writeInternalStorage(ctx, "a.bin", new byte[] {1, 2, 3});
        String folder = FileTools.getInternalStorageFolder(ctx);
        // writeInternalStorage puts a.bin in the folder that getInternalStorageFolder returns, so
        // it reads back by full path.
        assertArrayEquals(new byte[] {1, 2, 3}, FileTools.read(folder + "/a.bin"));
        new File(folder, "sub").mkdir();
        FileTools.write(folder + "/sub/b.bin", new byte[] {4});
        // write creates no missing parent folder, so this call throws.
        assertThrows(IOException.class, () -> FileTools.write(folder + "/none/c.bin", new byte[] {5}));
        // delete removes a folder that still holds files and a subfolder; reading a missing file
        // then gives null, not an exception.
        assertTrue(FileTools.delete(new File(folder)));
        assertFalse(new File(folder).exists());
        assertNull(FileTools.read(folder + "/a.bin"));
    }

    @Test
    public void cameraToolsReadTheCameraService() throws Exception {
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        // With no camera registered, the orientation is -1.
        assertEquals(-1, CameraTools.getSensorOrientation(ctx, true));
        shadowOf(manager).addCamera("0", Faces.camera(CameraCharacteristics.LENS_FACING_BACK, 90,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        shadowOf(manager).addCamera("1", Faces.camera(CameraCharacteristics.LENS_FACING_FRONT, 270,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED));
        // The front flag chooses the camera: true finds camera 1 (front, 270), false finds camera
        // 0 (back, 90).
        assertEquals(270, CameraTools.getSensorOrientation(ctx, true));
        assertEquals(90, CameraTools.getSensorOrientation(ctx, false));
        assertEquals(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraTools.getHardwareSupportLevel(ctx, true));
    }

    @Test
    public void scoreBufferGivesBestOfRecentNonZeroScores() {
        ScoreBuffer<String> buffer = new ScoreBuffer<>(3, 1000);
        buffer.add("zero", 0f);
        assertNull(buffer.getBest());
        buffer.add("best", 0.9f);
        buffer.add("a", 0.3f);
        buffer.add("b", 0.1f);
        buffer.add("c", 0.2f);
        // Only the last three scores count, so best's 0.9 is gone and a's 0.3 beats 0.1 and 0.2.
        assertEquals("a", buffer.getBest());
        buffer.add("old", 0.9f);
        ShadowSystemClock.advanceBy(1000, TimeUnit.MILLISECONDS);
        buffer.add("new", 0.1f);
        // old's 0.9 loses to new's 0.1 because old is 1000 ms old, the whole window. A second
        // getBest right after gives null, so a score is handed out once.
        assertEquals("new", buffer.getBest());
        assertNull(buffer.getBest());
    }
}
