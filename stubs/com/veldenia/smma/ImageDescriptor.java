// Stand-in for the native recognition engine's image descriptor (the engine can't be had here):
// the frames fed as mode 2; the stand-in reads their size and pixel format.
package com.veldenia.smma;

public class ImageDescriptor extends DataDescriptor {
    /**
     * Planar or semi-planar YUV (NV21, YV12): the luma plane comes first, one byte a pixel.
     */
    public static final int FORMAT_YUV = 1;
    /**
     * Packed BGR, three bytes a pixel.
     */
    public static final int FORMAT_BGR = 7;

    protected int _width;
    protected int _height;
    protected int _format;

    /**
     * An empty descriptor: no frames can be read with it.
     */
    public ImageDescriptor() {
        this(0, 0, 0, false, FORMAT_YUV);
    }

    public ImageDescriptor(int width, int height, int rotation, boolean mirrored, int format) {
        _width = width;
        _height = height;
        _format = format;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    public int getFormat() {
        return _format;
    }
}
