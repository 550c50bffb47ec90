package com.qualevik.sdk.face.pipeline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qualevik.sdk.face.R;
import com.qualevik.sdk.face.YUV;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Frame processor provides asynchronous processing of video frames.
 *
 * The class contains a queue to store frames.
 * If new frames are submitted while processing is in progress they are
 * added to the queue until processing can resume.
 *
 * It is possible to limit the number of queued frames.
 * The queue limit can be passed to the enqueue method.
 *
 * The class maintains a frameCounter to keep track of the amount
 * of frames that have been received.
 * It is possible to use this to throttle frame processing.
 * By passing a processFactor value > 1, only frames
 * where frameCounter % processFactor == 0 will be considered for processing.
 */
public abstract class FrameProcessor implements Processor {

    /**
     * Returns whether or not result bundle contains any content.
     * Override this method to extend or customise the logic.
     * @param result The result bundle
     * @return True if the result should be delivered to the callback
     */
    public boolean hasContent(Bundle result) {
        // The default rule drops an empty bundle, so it never reaches the callback.
        return result.size() != 0;
    }

    /**
     * Processes given YUV frame on a separate thread.
     * The provided callback is executed after processing has completed.
     * Use Bundle param to store any required matching reference data.
     * @param yuv The YUV frame
     * @param param The matching reference
     * @param callback The result callback
     */
    abstract public void processFrame(YUV yuv, Bundle param, ResultCallback callback);

    /**
     * Processes given bitmap on a separate thread.
     * The provided callback is executed after processing has completed.
     * The given callback is invoked on the main thread.
     * @param bitmap The bitmap
     * @param callback The callback
     */
    abstract public void processBitmap(Bitmap bitmap, ResultCallback callback);

    /**
     * Signals when worker thread has stopped.
     * Override this method to perform cleanup tasks, for example when stop is called.
     */
    public void onWorkerExit() {}

    /**
     * Processes given YUV frame on the current thread.
     * Returns a result bundle.
     * The optional param can be used to store any required matching reference data.
     * @param frame The YUV frame
     * @param param The optional matching reference
     */
    public Bundle process(YUV frame, Bundle param) {
        // Subclasses that feed frames through enqueue override this. The worker passes the
        // returned bundle to hasContent.
        return null;
    }

    /**
     * Set only inside the synchronized enqueue and stop, so it is guarded by this object's
     * monitor.
     */
    private boolean running = false;

    /* Keep track of number of frames received */
    private int frameCounter = 0;

    /* Queue to incoming frames */
    protected LinkedBlockingQueue<YUV> frameQueue;

    /* Worker thread */
    private Thread worker;

    /* Placeholder for user defined params */
    private Bundle pendingExtras = new Bundle();

    /* Handler for scheduling on main thread */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows an alert dialog to indicate processing module is missing.
     * @param ctx The context
     */
    public void showModuleNotFound(final Context ctx) {
        // Posted to the main looper so the dialog is built on the UI thread, whichever thread
        // calls this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(ctx.getString(
                        R.string.module_not_found, getModeName()));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Puts a frame on an unbounded queue; every frame is considered for processing.
     * @param yuv The YUV frame to process.
     * @param extras The extras to match against.
     * @param callback The callback for the processing result.
     */
    protected void submit(YUV yuv, Bundle extras,
                          ResultCallback callback) {
        // A capacity of 0 means an unbounded queue, and a factor of 0 turns throttling off.
        enqueue(yuv, extras, 0, 0, callback);
    }

    /**
     * Puts a frame on the queue. If processing has stopped it will be restarted.
     * @param yuv The YUV frame to process.
     * @param extras The extras to match against.
     * @param queueCapacity The queue capacity. If 0 an unbounded queue will be used.
     * @param processFactor Only every processFactor-th frame is considered for processing.
     *                      If 0 all frames are considered for processing.
     * @param listener The listener for the processing result.
     */
    protected synchronized void enqueue(final YUV yuv, Bundle extras,
            int queueCapacity, int processFactor, ResultCallback listener) {

        // The queue and worker are created only when not running. While running, the queueCapacity
        // and listener of later calls are ignored until stop.
        if (!running) {
            frameQueue = queueCapacity > 0
                    ? new LinkedBlockingQueue<YUV>(queueCapacity)
                    : new LinkedBlockingQueue<YUV>();
            worker = new Thread(new ProcessingLoop(listener));
            worker.start();
            running = true;
        }

        // With processFactor 10, counter values 0, 10, 20 pass and the other nine in each ten
        // return here. stop does not reset the counter.
        if (processFactor > 0) {
            if (frameCounter++ % processFactor != 0) {
                return;
            }
        }

        // Extras are not queued with the frame. The worker reads whichever extras were stored last
        // when it takes a frame.
        pendingExtras = extras;
        // offer never blocks. When a bounded queue is full, this frame is dropped.
        frameQueue.offer(yuv);
    }

    /**
     * Processing loop takes queued frames, processes them and delivers
     * results with content to the callback until interrupted.
     */
    private class ProcessingLoop implements Runnable {

        private ResultCallback callback;

        public ProcessingLoop(ResultCallback cb) {
            this.callback = cb;
        }

        @Override
        public void run() {
            // This local flag shadows the outer field. Only an interrupt ends the loop. An
            // interrupt that arrives during process is raised by the next take.
            boolean running = true;
            while (running) {
                try {
                    YUV yuv = frameQueue.take();
                    Bundle result = process(yuv, pendingExtras);
                    if (hasContent(result)) {
                        // deliver runs on the worker thread, not the main thread.
                        callback.deliver(getModeName(), result, yuv);
                    }
                } catch (InterruptedException e) {
                    running = false;
                }
            }
            // Runs on the worker thread once the loop has ended.
            onWorkerExit();
        }
    }

    public interface ResultCallback {
        void deliver(String mode, Bundle result, YUV yuv);
    }

    /**
     * Stops receiving frames and clears the frame queue.
     */
    @Override
    public synchronized void stop() {
        // When running, onWorkerExit runs later on the worker thread. Otherwise it runs here on
        // the caller's thread. Either way it runs once per stop call.
        if (running) {
            worker.interrupt();
        } else {
            onWorkerExit();
        }
        // frameQueue stays null until the first enqueue.
        if (frameQueue != null) {
            frameQueue.clear();
        }
        running = false;
    }
}
