// Stand-in for the native recognition engine's audio descriptor (the engine can't be had here):
// the PCM bytes fed as mode 1; the stand-in reads only their bits per sample.
package com.veldenia.smma;

public class AudioDescriptor extends DataDescriptor {
    protected int _bitsPerSample;

    /**
     * The engine's default: 16 kHz, mono, 16 bits.
     */
    public AudioDescriptor() {
        this(16000, 1, 16);
    }

    public AudioDescriptor(int sampleRate, int channels, int bitsPerSample) {
        _bitsPerSample = bitsPerSample;
    }

    public int getBitsPerSample() {
        return _bitsPerSample;
    }
}
