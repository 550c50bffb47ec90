/*
 * Analyzes camera or bitmap frames for face capture quality with a native quality engine, packing
 * its pass flags and scores into a Bundle. The engine starts lazily on the first analyzed frame:
 * initEngine copies the bundled quality assets into app storage, builds the engine over that
 * folder and loads an optional XML config. Camera frames are handed to the base class through
 * submit and analyzed in process with flipping on, while processBitmap analyzes bitmaps directly
 * without flipping. Both paths share the engine under one lock, onWorkerExit releases it, and
 * onResult can change how often frames are analyzed.
 */
package com.qualevik.sdk.face.pipeline.cognitec;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.face.DaonFaceQualityAPI;
import com.qualevik.face.DaonFaceQualityException;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.pipeline.FrameProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QualityAnalyzer extends FrameProcessor {

    private DaonFaceQualityAPI qualityApi;
    /**
     * Bundle key that onResult reads for the requested analysis rate in frames per second.
     */
    String framerateKey = "quality.settings.framerate";
    private Context context;
    /**
     * Engine orientation code, 0, 1 or 2, set by the constructor.
     */
    private int rotation = 0;

    private long lastProcessTime = 0;
    /**
     * Minimum gap between analyzed frames; 200 ms allows at most five frames a second until
     * onResult changes it.
     */
    private int frameIntervalMs = 200;
    /**
     * True only after initEngine finished without throwing; analyzeFrame uses it to decide whether
     * to start the engine, and onWorkerExit uses it to decide whether to release it.
     */
    private boolean configured = false;
    /**
     * Guards qualityApi and configured across initEngine, analyzeFrame and onWorkerExit.
     */
    private final Object lock = new Object();

    /**
     * Any rotation other than 90 or 270, including 0 and 180, keeps the default code 0.
     */
    public QualityAnalyzer(Context context, int rotation) {
        this.context = context;

        // Map the camera rotation in degrees to the engine's orientation code
        if(rotation == 90) {
            this.rotation = 1;
        }else if(rotation == 270) {
            this.rotation = 2;
        }
    }


    /**
     * Holding the lock keeps a concurrent analyzeFrame from using the engine while it is being
     * built or released.
     */
    public void initEngine(){
        synchronized (lock) {
            // Initialize Daon Face Quality API
            try {
                // Assets go to a fixed folder in internal storage, so later starts can reuse files
                // copied earlier.
                String qualityFolder = context.getFilesDir().getAbsolutePath() + "/daon_quality";
                copyAssets(context.getAssets(), "quality", qualityFolder);
                //Initialize core engine
                qualityApi = new DaonFaceQualityAPI(qualityFolder);
                // (Optional) initialize engine configuration
                String configFile = qualityFolder + "/DaonFaceQualityConfig.xml";
                File f = new File(configFile);
                if (f.exists()) {
                    // Load the configuration file if present
                    Log.i("DAON", "Reading config file: " + configFile);
                    qualityApi.loadConfigXML(configFile);
                }
                configured = true;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed start keeps no engine, even one made before the config failed.
                if(qualityApi != null) {
                    qualityApi.release();
                    qualityApi = null;
                }
            }
        }
    }


    /**
     * stop only delegates; the engine is released in onWorkerExit.
     */
    @Override
    public synchronized void stop(){
        super.stop();
    }

    @Override
    public void onWorkerExit(){
        synchronized (lock) {
            if(configured) {
                if(qualityApi != null) {
                    qualityApi.release();
                    qualityApi = null;
                }
                configured = false;
            }
        }
    }

    /**
     * Only names starting with "fileset_" are checked; if the asset folder lists none, this
     * returns false and only the config file is copied.
     */
    private boolean isCopyNeeded(String[] data, String destinationFolder){
        // Copying is skipped only when every fileset is already present
        for (String file : data) {
            // One missing "fileset_" file, such as one an interrupted copy never reached, is enough
            // to copy all the data again.
            if(file.startsWith("fileset_") && !new File(destinationFolder + "/" + file).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(String[] haystack, String needle){
        for (String string : haystack) {
            if (string.equals(needle)) return true;
        }
        return false;
    }

    private void copyAssets(AssetManager assetManager, String assetFolder, String destinationFolder) throws Exception{
        // The folder must exist before FileOutputStream can create files in it.
        new File(destinationFolder).mkdirs();
        String[] data = assetManager.list(assetFolder);

        // The config is copied whenever the assets contain it, even when the filesets are up to
        // date, so the stored config is always replaced.
        if(contains(data,"DaonFaceQualityConfig.xml")){
            copyAsset(assetManager, assetFolder + "/" + "DaonFaceQualityConfig.xml",  destinationFolder + "/" + "DaonFaceQualityConfig.xml");
        }
        if(isCopyNeeded(data, destinationFolder)) {
            // Copies every listed asset, overwriting any existing file of the same name.
            for (String file : data) {
                copyAsset(assetManager, assetFolder + "/" + file,  destinationFolder + "/" + file);
            }
        }else{
            Log.d("DAON", "Quality data: Up-to-date");
        }
    }

    private void copyAsset(AssetManager assetManager, String assetFile, String destinationFile) throws Exception{
        Log.d("DAON", "Quality data:"+destinationFile);
        // try-with-resources closes both streams even if the copy throws; the exception then
        // reaches initEngine and aborts the start.
        try (InputStream data = assetManager.open(assetFile);
             OutputStream destination = new FileOutputStream(new File(destinationFile))) {
            copyStream(data, destination);
        }
    }

    private void copyStream(InputStream data, OutputStream destination) throws IOException{
        int read = 0;
        // Copies in 1 KB chunks; read returns -1 only at end of stream, and a partial read writes
        // only the bytes it filled.
        byte[] buffer = new byte[1024];
        while ((read = data.read(buffer)) != -1) {
            destination.write(buffer, 0, read);
        }
    }


    @Override
    public void onResult(Bundle bundle){
        //Set framerate
        int fps = bundle.getInt(framerateKey);
        if(fps != 0){
            if(fps > 0){
                // Integer division: 5 fps gives 200 ms and 30 fps gives 33 ms, while above 1000
                // fps the interval becomes 0, so every frame is analyzed.
                frameIntervalMs = 1000 / fps;
            }else{
                // A negative rate sets the interval to 1 ms.
                frameIntervalMs = 1;
            }
        }
    }


    /**
     * The rotation parameter shadows the field; process and processBitmap both pass the field's
     * value.
     */
    private Bundle analyzeFrame(YUV frame, int rotation, boolean flip){
        Bundle output = new Bundle();
        // The engine starts on the first frame; if starting throws, configured stays false, the
        // frame reports that the engine did not start and the next frame retries.
        if(!configured){
            initEngine();
        }
        long now = frame.getTimestamp();
        // A frame inside the interval returns an empty bundle without touching the engine: with a
        // 200 ms interval and a last time of 1000, a frame stamped 1150 is skipped and one stamped
        // 1200 is analyzed. The time recorded is the wall clock when analysis starts, not the
        // frame's timestamp.
        if((now - lastProcessTime) >= frameIntervalMs) {
            lastProcessTime = System.currentTimeMillis();
            try {
                synchronized (lock) {
                    if (qualityApi == null) {
                        output.putString("message", "Quality engine not started");
                        return output;
                    }
                    //Process frame
                    if (rotation == 0) {
                        qualityApi.ProcessFrame(frame.getData(), frame.getWidth(), frame.getHeight(), false, rotation, flip);
                    } else {
                        // For a nonzero rotation, height and width are passed to the engine in
                        // swapped order.
                        qualityApi.ProcessFrame(frame.getData(), frame.getHeight(), frame.getWidth(), false, rotation, flip);
                    }
                    //Set result values into a bundle
                    boolean faceFound = qualityApi.isFaceFoundPass();
                    output.putBoolean("result.face.found", faceFound);
                    output.putBoolean("result.face.found.one", qualityApi.isOnlyOneFacePass());
                    output.putBoolean("result.face.continuity", qualityApi.isFaceContinuityPass());
                    // The frontal, eye-distance and roll results are forced to false, and the
                    // eye-distance score to 0, when no face passed, so they never report a pass
                    // without a face.
                    output.putBoolean("result.face.frontal", faceFound?qualityApi.isFrontalPosePass():false);
                    output.putBoolean("result.eyes.found", qualityApi.isEyesFoundPass());
                    // Eyes count as open only when eyes were also found.
                    output.putBoolean("result.eyes.open", qualityApi.isEyesFoundPass() && qualityApi.isEyesOpenPass());
                    output.putBoolean("result.eyes.distance", faceFound?qualityApi.isInterEyesDistancePass():false);
                    output.putBoolean("result.pose.angle", (faceFound?qualityApi.isPoseAngleRollPass():false));
                    output.putBoolean("result.lighting", qualityApi.isUniformLightingPass());
                    output.putBoolean("result.sharpness", qualityApi.isSharpnessPass());
                    output.putBoolean("result.exposure", qualityApi.isExposurePass());
                    output.putBoolean("result.grayscale.density", qualityApi.isGrayscaleDensityPass());
                    output.putBoolean("result.global.quality", qualityApi.isGlobalFaceQualityPass());

                    output.putFloat("result.face.found.score", qualityApi.getFaceFoundConfidence());
                    output.putFloat("result.face.found.one.score", qualityApi.getOnlyOneFaceConfidence());
                    output.putFloat("result.face.continuity.score", qualityApi.getFaceContinuityConfidence());
                    output.putFloat("result.face.frontal.score", qualityApi.getFrontalPoseConfidence());
                    output.putFloat("result.eyes.found.score", qualityApi.getEyesFoundConfidence());
                    output.putFloat("result.eyes.open.score", qualityApi.getEyesOpenConfidence());
                    output.putInt("result.eyes.distance.score", faceFound?qualityApi.getInterEyesDistance():0);
                    output.putInt("result.pose.angle.score",  qualityApi.getPoseAngleRoll());
                    output.putFloat("result.lighting.score", qualityApi.getUniformLightingConfidence());
                    output.putInt("result.sharpness.score", qualityApi.getSharpness());
                    output.putInt("result.exposure.score", qualityApi.getExposure());
                    output.putInt("result.grayscale.density.score", qualityApi.getGrayscaleDensity());
                    output.putFloat("result.global.quality.score", qualityApi.getGlobalFaceQualityScore());

                    // Repeats the continuity result as 1 or 0.
                    output.putInt("result.liveness.tracker", qualityApi.isFaceContinuityPass()?1:0);
                }
            } catch (DaonFaceQualityException exception) {
                // Engine errors put their code and message into the bundle instead of propagating,
                // so the caller still gets a result.
                output.putInt("code", exception.getErrorCode());
                output.putString("message", exception.getMessage());
                exception.printStackTrace();
            }catch(Error e){
                Log.d("DAON", "ERROR");
                output.putString("message", e.toString());
            }
        }
        return output;
    }

    @Override
    public Bundle process(YUV frame, Bundle input) {
        // Camera frames are analyzed with flip set to true.
        return analyzeFrame(frame, rotation, true);
    }

    @Override
    public boolean hasContent(Bundle result){
        // getBoolean returns false for a missing key, so skipped frames, failed analyses and
        // frames with no face all clear any frames still queued.
        if(!result.getBoolean("result.face.found")){
            if(frameQueue != null) frameQueue.clear();
        }
        return super.hasContent(result);
    }

    @Override
    public void processFrame(YUV frame, Bundle input, ResultCallback callback) {
        submit(frame, input, callback);
    }

    @Override
    public void processBitmap(Bitmap bitmap, ResultCallback callback) {
        // Without a callback the bitmap is not analyzed.
        if (callback == null) {
            return;
        }
        YUV yuv = new YUV(bitmap);
        // The bitmap is analyzed synchronously on the calling thread, with flip set to false.
        Bundle output = analyzeFrame(yuv, rotation, false);
        callback.deliver(getModeName(), output, yuv);
    }

    /**
     * Frame size is ignored; dimensions come from each YUV frame.
     */
    @Override
    public void setFrameSize(int width, int height) {

    }

    /**
     * The returned name labels results passed to callback.deliver in processBitmap.
     */
    @Override
    public String getModeName() {
        return "quality";
    }


}
