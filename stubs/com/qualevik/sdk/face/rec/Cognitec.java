// Stand-in for the native face matching engine wrapper that CognitecFaceRecognizer drives.
// A template summarises an image as a 16x16 grid of mean gray values; a match scores the
// correlation of the probe's grid with the enrolled one. An image whose gray values hardly vary
// holds no face.
package com.qualevik.sdk.face.rec;

import android.content.Context;
import android.graphics.Bitmap;

import com.cognitec.jfrsdk.EnrollmentProcessor;

public class Cognitec {

    /** Side of the grid a template holds. */
    private static final int SIDE = 16;
    /** Standard deviation of the grid's gray values below which an image holds no face. */
    private static final float MIN_SPREAD = 8f;

    /** The score of a match, from 0 (unlike) to 1 (the same image). */
    public static class MatchResult {
        public final float score;

        MatchResult(float score) {
            this.score = score;
        }
    }

    private volatile boolean initialized;
    private volatile byte[] enrolled;
    /* Kept as the engine's limits; this stand-in locates no eyes, so they bound nothing here. */
    private float minRelativeEyeDistance;
    private float maxRelativeEyeDistance;

    public boolean initialize(Context context) {
        initialized = context != null;
        return initialized;
    }

    public void stop() {
        initialized = false;
    }

    public void setMinRelativeEyeDistance(float distance) {
        minRelativeEyeDistance = distance;
    }

    public void setMaxRelativeEyeDistance(float distance) {
        maxRelativeEyeDistance = distance;
    }

    /**
     * Loads a template made by getEnrollTemplate; null ends the enrollment.
     */
    public void enroll(byte[] template) {
        if (template != null && template.length != SIDE * SIDE) {
            throw new IllegalArgumentException("Not a template: " + template.length + " bytes");
        }
        enrolled = template;
    }

    public boolean isEnrolled() {
        return enrolled != null;
    }

    public byte[] getEnrollTemplate(Bitmap bitmap) throws EnrollmentProcessor.EnrollmentException {
        return summarize(bitmap);
    }

    /**
     * Scores the bitmap against the enrolled template. The rotation is the frame's; the grid
     * correlation does not depend on it.
     */
    public MatchResult match(Bitmap bitmap, int rotation) throws EnrollmentProcessor.EnrollmentException {
        byte[] template = enrolled;
        if (template == null) {
            throw new IllegalStateException("Not enrolled");
        }
        byte[] probe = summarize(bitmap);
        return new MatchResult(Math.max(0f, correlation(template, probe)));
    }

    private byte[] summarize(Bitmap bitmap) throws EnrollmentProcessor.EnrollmentException {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w < SIDE || h < SIDE) {
            throw new EnrollmentProcessor.BadSampleQuality();
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        long[] sum = new long[SIDE * SIDE];
        int[] count = new int[SIDE * SIDE];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int gray = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
                int k = (y * SIDE / h) * SIDE + x * SIDE / w;
                sum[k] += gray;
                count[k]++;
            }
        }
        byte[] grid = new byte[SIDE * SIDE];
        for (int k = 0; k < grid.length; k++) {
            grid[k] = (byte) (sum[k] / count[k]);
        }
        if (spread(grid) < MIN_SPREAD) {
            throw new EnrollmentProcessor.NoFaceFound();
        }
        return grid;
    }

    private static float mean(byte[] grid) {
        float sum = 0;
        for (byte b : grid) {
            sum += b & 0xff;
        }
        return sum / grid.length;
    }

    private static float spread(byte[] grid) {
        float mean = mean(grid);
        float sum = 0;
        for (byte b : grid) {
            float d = (b & 0xff) - mean;
            sum += d * d;
        }
        return (float) Math.sqrt(sum / grid.length);
    }

    /** Pearson correlation of the two grids. */
    private static float correlation(byte[] a, byte[] b) {
        float meanA = mean(a);
        float meanB = mean(b);
        float ab = 0, aa = 0, bb = 0;
        for (int k = 0; k < a.length; k++) {
            float da = (a[k] & 0xff) - meanA;
            float db = (b[k] & 0xff) - meanB;
            ab += da * db;
            aa += da * da;
            bb += db * db;
        }
        return (float) (ab / Math.sqrt(aa * bb));
    }
}
