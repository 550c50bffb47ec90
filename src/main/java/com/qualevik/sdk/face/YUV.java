package com.qualevik.sdk.face;

import android.graphics.Bitmap;

/**
 * A camera frame in NV21 form: the full-size luma plane followed by the interleaved V and U
 * planes at half resolution in both directions. The timestamp is the frame's creation time in
 * milliseconds (System.currentTimeMillis).
 */
public class YUV {

    private final byte[] data;
    private final int width;
    private final int height;
    private final long timestamp;

    /**
     * Converts the bitmap's pixels to NV21 (BT.601 full range); each chroma sample is the mean of
     * its 2x2 block.
     */
    public YUV(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        timestamp = System.currentTimeMillis();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        data = new byte[width * height + 2 * chromaWidth * chromaHeight];
        int[] sumU = new int[chromaWidth * chromaHeight];
        int[] sumV = new int[chromaWidth * chromaHeight];
        int[] count = new int[chromaWidth * chromaHeight];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                data[y * width + x] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
                int k = (y / 2) * chromaWidth + x / 2;
                sumU[k] += Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b);
                sumV[k] += Math.round(0.5f * r - 0.418688f * g - 0.081312f * b);
                count[k]++;
            }
        }
        int offset = width * height;
        for (int k = 0; k < count.length; k++) {
            data[offset + 2 * k] = (byte) clamp(128 + Math.round((float) sumV[k] / count[k]));
            data[offset + 2 * k + 1] = (byte) clamp(128 + Math.round((float) sumU[k] / count[k]));
        }
    }

    /**
     * Converts the frame back to an ARGB_8888 bitmap.
     */
    public Bitmap toBitmap() {
        int chromaWidth = (width + 1) / 2;
        int offset = width * height;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float l = data[y * width + x] & 0xff;
                int k = offset + 2 * ((y / 2) * chromaWidth + x / 2);
                float v = (data[k] & 0xff) - 128;
                float u = (data[k + 1] & 0xff) - 128;
                int r = clamp(Math.round(l + 1.402f * v));
                int g = clamp(Math.round(l - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(l + 1.772f * u));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
