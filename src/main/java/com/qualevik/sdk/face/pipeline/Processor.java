package com.qualevik.sdk.face.pipeline;

/**
 * Generic interface for all processor implementations.
 */
public interface Processor extends BundleListener {

    /**
     * Takes frame dimensions in pixels, from which implementations derive size-dependent limits.
     */
    void setFrameSize(int width, int height);

    /* Stop receiving frames and release any resources */
    void stop();

    /* Returns a descriptive name for the processor */
    String getModeName();
}
