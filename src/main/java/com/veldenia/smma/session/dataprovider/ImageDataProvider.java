/*
 * Supplies camera preview frames to listeners as mode 2, doing camera work on a resource executor
 * and preview attachment on a foreground executor. start initializes the camera executor and
 * queues startCamera. That opens a 720 by 480 camera instance, registers one reusable callback
 * buffer and starts the preview, then hands off to startPreview on the foreground executor, which
 * attaches the view and reports ready. stop detaches the preview and queues stopCamera. That
 * releases the camera, then shuts the camera executor down on the foreground executor and reports
 * release. The _started flag tells startPreview and stop whether the other ran in between.
 */
package com.veldenia.smma.session.dataprovider;

import android.content.Context;
import android.hardware.Camera;

import com.veldenia.smma.DataDescriptor;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.executors.ResourceExecutor;
import com.veldenia.video.CameraFactory;
import com.veldenia.video.CameraPreview;

import java.util.concurrent.Executor;

public class ImageDataProvider extends RecognizerDataProvider implements Camera.ErrorCallback, Camera.PreviewCallback {

    protected Context _context;
    protected CameraFactory.CameraInstance _camera;
    protected ResourceExecutor _cameraExecutor;
    protected Executor _foregroundExecutor;
    /**
     * The single buffer handed back to the camera after each frame; with the buffered callback,
     * frames are delivered only into buffers added this way.
     */
    protected byte[] _imageBuffer;
    protected CameraPreview _preview;
    /**
     * Set once start has initialized the camera executor, cleared by stop.
     */
    protected volatile boolean _started;


    public ImageDataProvider(Context context, CameraPreview preview, Executor foregroundExecutor, ResourceExecutor cameraExecutor)
    {
        // Only the application context is kept; it is what CameraFactory receives when the camera
        // is opened.
        _context = context.getApplicationContext();
        _preview = preview;
        _foregroundExecutor = foregroundExecutor;
        _cameraExecutor = cameraExecutor;
    }

    @Override
    public int getMode() {
        // 2 = image data
        return 2;
    }

    @Override
    public DataDescriptor getDataDescriptor() {
        if (_camera == null) {
            return new ImageDescriptor();
        } else {
            // The descriptor is built from the opened camera together with the rotation reported
            // by its instance.
            return SmmaParams.makeImageDescriptor(_camera.camera,_camera.imageRotation);
        }
    }

    @Override
    public void start()
    {
        try {

            // The executor must be initialized before execute is called; for a handler-thread
            // executor this starts its thread.
            _cameraExecutor.initialize();
            // Set before queueing, so a stop arriving while startCamera is still pending takes the
            // full shutdown path.
            _started = true;
            _cameraExecutor.execute(new Runnable() {
                @Override public void run() { startCamera();  }});
        }
        catch (Exception ex) {
            notifyErrored(DataProviderError.UNAVAILABLE);
        }

    }

    @Override
    public void stop()
    {
        // Nothing was started, so release is reported at once and the camera executor is not used.
        if (!_started) {
            notifyReleased();
            return;
        }
        _started = false;

        // The preview is detached on the caller's thread before the camera is released on the
        // camera thread, after any pending startCamera; the thread is shut down even when no
        // camera opened.
        _preview.setCamera(null, null);
        _cameraExecutor.execute(new Runnable() {
            @Override public void run() { stopCamera();  }});
    }

    protected void startCamera()
    {
        try {
            // Requests a 720 by 480 camera instance using the stored application context.
            _camera = CameraFactory.getCameraInstance(_context, 720, 480);
            _imageBuffer = CameraFactory.makePreviewCallbackBuffer(_camera.camera);
            _camera.camera.addCallbackBuffer(_imageBuffer);
            _camera.camera.setErrorCallback(this);
            _camera.camera.setPreviewCallbackWithBuffer(this);
            _camera.camera.startPreview();


            // Attaching the preview and reporting ready move to the foreground executor.
            _foregroundExecutor.execute(new Runnable() {
                @Override public void run() { startPreview();  }});
        }
        catch (Exception ex) {
            // Released and cleared so getDataDescriptor and stopCamera treat the camera as not
            // opened.
            if (_camera != null)
                _camera.camera.release();
            _camera = null;
            notifyErrored(DataProviderError.UNAVAILABLE);
        }
    }

    protected void startPreview()
    {
        // A stop that came first has released the camera, or will.
        if (!_started)
            return;
        try {
            // Runs on the foreground executor, after startCamera has opened the camera on the
            // camera executor.
            _preview.setCamera(_camera.camera, _camera.info);
            notifyReady();
        }
        catch (Exception ex) {
            notifyErrored(DataProviderError.UNAVAILABLE);
        }


    }



    protected void stopCamera()
    {

        if (_camera != null) {
            // The frame callback is cleared before the preview stops, so no further frames reach
            // onPreviewFrame.
            _camera.camera.setPreviewCallbackWithBuffer(null);
            _camera.camera.stopPreview();
            _camera.camera.release();
            _camera = null;
        }

        // Shutdown is posted to the foreground executor, off the camera thread, so a
        // handler-thread executor can join its thread there.
        _foregroundExecutor.execute(new Runnable() {
            @Override public void run() { stopCameraThread();  }});

    }

    protected void stopCameraThread()
    {
        _cameraExecutor.shutDown();
        notifyReleased();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Listeners must finish with data before this returns, because the same buffer goes back
        // to the camera right after and a later frame overwrites it.
        notifyListeners(data, 2);

        // _camera is null once stopCamera has run, so no buffer is re-added after the camera is
        // released.
        if (_camera != null) {
            _camera.camera.addCallbackBuffer(_imageBuffer);
        }
    }

    @Override
    public void onError(int error, Camera camera) {
        // A camera error goes through the normal stop path first and is then reported to listeners
        // as FAILED.
        stop();
        notifyErrored(DataProviderError.FAILED);
    }
}
