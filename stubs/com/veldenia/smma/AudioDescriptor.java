// Stand-in for the native recognition engine's audio descriptor (the engine can't be had here):
// sample rate, channels and bits per sample of the PCM bytes fed as mode 1.
package com.veldenia.smma;

public class AudioDescriptor extends DataDescriptor {
    protected int _sampleRate;
    protected int _channels;
    protected int _bitsPerSample;

    /**
     * The engine's default: 16 kHz, mono, 16 bits.
     */
    public AudioDescriptor() {
        this(16000, 1, 16);
    }

    public AudioDescriptor(int sampleRate, int channels, int bitsPerSample) {
        _sampleRate = sampleRate;
        _channels = channels;
        _bitsPerSample = bitsPerSample;
    }

    public int getSampleRate() {
        return _sampleRate;
    }

    public int getChannels() {
        return _channels;
    }

    public int getBitsPerSample() {
        return _bitsPerSample;
    }
}
