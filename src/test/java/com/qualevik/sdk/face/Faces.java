/*
 * Builds inputs for the face tests: drawn face and blank bitmaps, striped BGR frames, camera
 * characteristics for Robolectric's camera service, and a wait that runs the main looper until a
 * condition holds.
 */
package com.qualevik.sdk.face;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.function.BooleanSupplier;

/** Test fixtures. */
public class Faces {

    /** An oval with two eyes and a mouth. */
    public static Bitmap face(int eyeSpacing, int faceWidth) {
        Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xff505050);
        Paint p = new Paint();
        p.setColor(0xffd8b090);
        // The oval is centred at x 60, faceWidth wide, from y 15 to 150. The eyes sit at y 60,
        // eyeSpacing apart, so a spacing of 44 puts them at x 38 and 82.
        c.drawOval(new RectF(60 - faceWidth / 2f, 15, 60 + faceWidth / 2f, 150), p);
        for (int side = -1; side <= 1; side += 2) {
            p.setColor(0xffffffff);
            c.drawCircle(60 + side * eyeSpacing / 2f, 60, 9, p);
            p.setColor(0xff000000);
            c.drawCircle(60 + side * eyeSpacing / 2f, 60, 4, p);
        }
        // The mouth is drawn with the paint left from the pupils.
        c.drawRect(45, 115, 75, 121, p);
        return b;
    }

    public static Bitmap blank() {
        Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff808080);
        return b;
    }

    /** 16x16 BGR stripes, moved by shift. */
    public static byte[] stripes(int shift) {
        byte[] bgr = new byte[16 * 16 * 3];
        for (int p = 0; p < bgr.length; p++) {
            // The three bytes of a pixel share one value that steps by 16 per pixel and wraps
            // every 16 pixels, so every row holds the same ramp. With shift 0 pixel 5 is 80; with
            // shift 1 it is 96.
            bgr[p] = (byte) ((p / 3 + shift) % 16 * 16);
        }
        return bgr;
    }

    public static CameraCharacteristics camera(int facing, int orientation, int level) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        return c;
    }

    /** Runs the main looper until done, for up to 60 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 6000 rounds of 10 ms come to about 60 s. idle runs the tasks posted to the main looper,
        // so callbacks delivered there can set the condition.
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test when the condition never turned true.
        assertTrue(done.getAsBoolean());
    }
}
