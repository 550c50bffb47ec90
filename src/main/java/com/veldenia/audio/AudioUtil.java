package com.veldenia.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The microphone recorder the sessions read: 16 kHz, mono, 16-bit PCM.
 */
public class AudioUtil {
    public static final int SAMPLE_RATE = 16000;
    public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Bytes of 100 ms of audio, or the recorder's minimum buffer if that is larger.
     */
    public static int getDefaultBufferSizeInBytes() {
        return Math.max(SAMPLE_RATE / 10 * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING));
    }

    public static AudioRecord makeAudioRecord() {
        return new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE, CHANNEL_CONFIG, ENCODING, 2 * getDefaultBufferSizeInBytes());
    }
}
