/*
 * Captures microphone audio on a dedicated thread and passes each successful read to listeners as
 * mode 1. start builds a fresh AudioRecord and begins recording. It launches the capture thread
 * only when the recorder reports it is recording. run loops on that same recorder until its state
 * leaves recording. stop stops the recorder, which ends the loop, joins the thread, and then
 * releases and clears the recorder before reporting release. After that, getDataDescriptor falls
 * back to an empty descriptor.
 */
package com.veldenia.smma.session.dataprovider;

import android.media.AudioRecord;

import com.veldenia.audio.AudioUtil;
import com.veldenia.smma.AudioDescriptor;
import com.veldenia.smma.DataDescriptor;
import com.veldenia.smma.param.SmmaParams;

public class AudioDataProvider extends RecognizerDataProvider implements Runnable
{
    volatile Thread _audioThread = null;
    /**
     * Both fields are volatile because the capture thread reads _audioRecord while start and stop
     * replace it from the caller's thread.
     */
    volatile AudioRecord _audioRecord = null;

    @Override
    public DataDescriptor getDataDescriptor() {
        // Before start, or after release has cleared the recorder, a default descriptor is
        // returned.
        if (_audioRecord == null) {
            return new AudioDescriptor();
        } else {
            return SmmaParams.makeAudioDescriptor(_audioRecord);
        }


    }

    @Override
    public synchronized void start()
    {
        try {
            // A capture thread still running from an earlier start is stopped first, so its
            // recorder is released before a new one is made.
            if ((_audioThread != null) && _audioThread.isAlive()) {
                stop();
            }

            _audioRecord = AudioUtil.makeAudioRecord();

            _audioRecord.startRecording();

            // startRecording can return without recording; this state check turns that into an
            // UNAVAILABLE error instead of starting a capture thread and reporting ready.
            if (_audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                notifyErrored(DataProviderError.UNAVAILABLE);
            }
            else {
                _audioThread = new Thread(this, getClass().getSimpleName());
                _audioThread.start();
                notifyReady();
            }
        }
        catch (RuntimeException ex) {
            // Any runtime failure while creating or starting the recorder is reported as
            // UNAVAILABLE, and no capture thread is started.
            notifyErrored(DataProviderError.UNAVAILABLE);
        }
    }

    @Override
    public synchronized void stop()
    {
        try {
            // Stopping the recorder changes its recording state, which ends the loop in run and
            // lets the join below return.
            if (_audioRecord != null)
                _audioRecord.stop();
        }
        catch (Exception ex) { /*ignored*/ }

        try {
            if (_audioThread != null)
                _audioThread.join();
        }
        catch (InterruptedException ex) { /*ignored */}

        release();
        notifyReleased();
    }

    @Override
    public int getMode() {
        // 1 = audio data
        return 1;
    }



    protected void release()
    {
        try {
            if (_audioRecord != null)
                _audioRecord.release();

            _audioRecord = null;
        }
        catch (Exception ex) { /* ignored*/ }
    }

    @Override
    public void run()
    {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            byte[] buffer = new byte[AudioUtil.getDefaultBufferSizeInBytes()];
            // The loop condition is the only exit besides an exception, so the thread lives
            // exactly as long as the recorder is recording.
            while (_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            {
                int bytesRead = _audioRecord.read(buffer,0,buffer.length);
                if (bytesRead>0) {
                    // Listeners get the whole buffer, not only the bytesRead bytes, and the same
                    // array is refilled by the next read.
                    notifyListeners(buffer, 1);
                }
                try {
                    // An interrupt during this pause is swallowed, and the loop keeps going while
                    // recording.
                    Thread.sleep(5);
                } catch (InterruptedException ex) {  }
            }
        }
        catch (Exception ex) {
            notifyErrored(DataProviderError.UNAVAILABLE);
        }
    }




}
