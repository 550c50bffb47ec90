// Stand-in for the native recognition engine's recognizer (the engine can't be had here). It turns
// each chunk of audio (mode 1) and each camera frame (mode 2) into a few numbers: for audio its
// loudness and zero-crossing rate, when it is speech; for a frame the mean brightness of a 4x4
// grid. An enrollment is, per mode, how many such vectors were seen and their mean. Liveness comes
// from how much the grid changes from frame to frame, voice endpoints from the loudness.
package com.veldenia.smma;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MultiRecognizer {
    public static final String VERSION = "1.0-standin";
    public static final String MODEL_VERSION = "1";
    public static final String MODEL_VOICE = "voice";
    public static final String MODEL_FACE = "face";

    /**
     * Speech chunks, and usable frames, an enrollment needs per mode.
     */
    public static final int VOICE_MIN_CHUNKS = 10;
    public static final int FACE_MIN_FRAMES = 10;
    /**
     * A chunk whose RMS reaches this fraction of full scale is speech.
     */
    public static final double SPEECH_LEVEL = 0.02;
    /**
     * Frames looked at for liveness, and the mean grid change that counts as movement.
     */
    public static final int LIVENESS_FRAMES = 5;
    public static final double MOTION_LEVEL = 0.01;
    /**
     * Largest mean distance from an enrollment that still matches, at security level 0.
     */
    public static final double MATCH_DISTANCE = 0.05;

    static final String ENROLLMENT_MAGIC = "SMMA-ENROLLMENT";
    static final String MEDIA_MAGIC = "SMMA-MEDIA";
    static final int GRID = 4;

    protected int _modes = 3;
    protected boolean _liveness;
    protected int _securityLevel;
    protected String _logDir;
    protected String _sessionLogPath;
    protected boolean _started;
    protected final Map<Integer, DataDescriptor> _descriptors = new HashMap<>();

    protected final FaceRecognizerState _faceState = new FaceRecognizerState();
    protected final VoiceRecognizerState _voiceState = new VoiceRecognizerState();

    /**
     * The vectors fed since creation, index 1 voice and 2 face.
     */
    protected final List<List<float[]>> _fed = Arrays.asList(null, new ArrayList<float[]>(), new ArrayList<float[]>());
    /**
     * The loaded enrollment, or null.
     */
    protected Enrollment _enrollment;

    protected boolean _inSpeech;
    protected float[] _lastGrid;
    protected final List<Double> _changes = new ArrayList<>();

    public static String getVersion() {
        return VERSION;
    }

    /**
     * The stand-in does not expire.
     */
    public static long getExpiration() {
        return Long.MAX_VALUE;
    }

    public static String getModelType(int mode) {
        return mode == 1 ? MODEL_VOICE : MODEL_FACE;
    }

    public void setModes(int modes) {
        _modes = modes;
    }

    public boolean usesMode(int mode) {
        return (_modes & mode) != 0;
    }

    public void setLiveness(boolean liveness) {
        _liveness = liveness;
        _faceState._useLiveness = liveness;
    }

    public void setSecurityLevel(int securityLevel) {
        _securityLevel = securityLevel;
    }

    public void setLogDir(String logDir) {
        _logDir = logDir;
    }

    public void setModeDescriptor(int mode, DataDescriptor descriptor) {
        _descriptors.put(mode, descriptor);
    }

    public synchronized void start() {
        _started = true;
    }

    /**
     * Stops; with a log folder set, writes how much data each mode got there.
     */
    public synchronized void stop() {
        _started = false;
        if (_logDir != null && _logDir.length() > 0) {
            File log = new File(_logDir, "smma-session-" + System.currentTimeMillis() + ".log");
            try {
                FileUtils.writeStringToFile(log, "voice " + _fed.get(1).size() + " speech chunks, "
                        + _voiceState._numEndpoints + " endpoints\nface " + _fed.get(2).size() + " frames, liveness "
                        + _faceState._sessionLivenessResult + "\n", "UTF-8");
                _sessionLogPath = log.getPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isStarted() {
        return _started;
    }

    /**
     * Frees the recognizer; it holds no data afterwards.
     */
    public synchronized void delete() {
        _started = false;
        _fed.get(1).clear();
        _fed.get(2).clear();
        _enrollment = null;
    }

    public String getSessionLogPath() {
        return _sessionLogPath;
    }

    public FaceRecognizerState getFaceRecognizerState() {
        return _faceState;
    }

    public VoiceRecognizerState getVoiceRecognizerState() {
        return _voiceState;
    }

    /**
     * Feeds one chunk of audio (mode 1) or one frame (mode 2), laid out as the mode's descriptor
     * says. Data fed while not started is ignored.
     */
    public synchronized void processData(int mode, long timestampMS, byte[] data) {
        if (!_started) {
            return;
        }
        if (mode == 1) {
            processAudio((AudioDescriptor) _descriptors.get(1), data);
        } else if (mode == 2) {
            processImage((ImageDescriptor) _descriptors.get(2), data);
        } else {
            throw new IllegalArgumentException("Unknown mode " + mode);
        }
    }

    protected void processAudio(AudioDescriptor descriptor, byte[] data) {
        if (descriptor == null || descriptor.getBitsPerSample() != 16) {
            throw new IllegalStateException("Needs a 16-bit audio descriptor");
        }
        int samples = data.length / 2;
        double sum = 0;
        int crossings = 0;
        short last = 0;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            sum += (double) s * s;
            if (i > 0 && (s >= 0) != (last >= 0)) {
                crossings++;
            }
            last = s;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples) / 32768.0;
        boolean speech = rms >= SPEECH_LEVEL;
        if (speech != _inSpeech) {
            _inSpeech = speech;
            _voiceState._numEndpoints++;
        }
        if (speech) {
            _fed.get(1).add(new float[]{(float) rms, samples < 2 ? 0f : (float) crossings / (samples - 1)});
        }
        _voiceState._done = count(1) >= VOICE_MIN_CHUNKS;
    }

    protected void processImage(ImageDescriptor descriptor, byte[] data) {
        if (descriptor == null || descriptor.getWidth() <= 0 || descriptor.getHeight() <= 0) {
            throw new IllegalStateException("Needs an image descriptor with a size");
        }
        int width = descriptor.getWidth();
        int height = descriptor.getHeight();
        int bytesPerPixel = descriptor.getFormat() == ImageDescriptor.FORMAT_BGR ? 3 : 1;
        double[] sums = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * bytesPerPixel;
                int value = 0;
                for (int b = 0; b < bytesPerPixel; b++) {
                    value += data[p + b] & 0xff;
                }
                int cell = (y * GRID / height) * GRID + x * GRID / width;
                sums[cell] += value / (255.0 * bytesPerPixel);
                counts[cell]++;
            }
        }
        float[] grid = new float[GRID * GRID];
        float min = 1, max = 0, mean = 0;
        for (int i = 0; i < grid.length; i++) {
            grid[i] = (float) (sums[i] / Math.max(1, counts[i]));
            min = Math.min(min, grid[i]);
            max = Math.max(max, grid[i]);
            mean += grid[i] / grid.length;
        }

        _faceState._faceStatus = (max - min >= 0.1) ? FaceRecognizerState.FACE_FOUND : FaceRecognizerState.FACE_NOT_FOUND;
        _faceState._lightStatus = mean < 0.15 ? FaceRecognizerState.LIGHT_TOO_DARK
                : mean > 0.85 ? FaceRecognizerState.LIGHT_TOO_BRIGHT : FaceRecognizerState.LIGHT_OK;

        if (_lastGrid != null) {
            _changes.add(distance(grid, _lastGrid));
            if (_changes.size() > LIVENESS_FRAMES) {
                _changes.remove(0);
            }
        }
        _lastGrid = grid;
        if (_changes.size() == LIVENESS_FRAMES) {
            boolean moved = false;
            for (double change : _changes) {
                moved |= change >= MOTION_LEVEL;
            }
            _faceState._livenessResult = moved ? 1 : 0;
            if (_faceState._sessionLivenessResult != 1) {
                _faceState._sessionLivenessResult = _faceState._livenessResult;
            }
        }

        if (_faceState._faceStatus == FaceRecognizerState.FACE_FOUND && _faceState._lightStatus == FaceRecognizerState.LIGHT_OK) {
            _fed.get(2).add(grid);
        }
    }

    /**
     * Vectors seen for a mode: fed ones plus, for an enroller, the loaded enrollment's.
     */
    protected int count(int mode) {
        return _fed.get(mode).size();
    }

    protected float[] fedMean(int mode) {
        List<float[]> vectors = _fed.get(mode);
        if (vectors.isEmpty()) {
            return null;
        }
        float[] mean = new float[vectors.get(0).length];
        for (float[] v : vectors) {
            for (int i = 0; i < mean.length; i++) {
                mean[i] += v[i] / vectors.size();
            }
        }
        return mean;
    }

    /**
     * Mean absolute difference.
     */
    protected static double distance(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    // Enrollments

    /**
     * Loads an enrollment made for the given model types.
     */
    public void load(String[] modelTypes, byte[] model) {
        // the engine's own check: a subclass's canLoad (one that decrypts, say) takes no part here
        if (check(modelTypes, model) == 2) {
            throw new IllegalArgumentException("Enrollment does not hold the models " + Arrays.toString(modelTypes));
        }
        _enrollment = Enrollment.parse(model);
    }

    public void load(String[] modelTypes, String path) {
        load(modelTypes, readFile(path));
    }

    /**
     * 0: the enrollment loads as it is; 1: it was made with another model version and must be
     * regenerated; 2: it cannot be used (unreadable or without one of the model types).
     */
    public int canLoad(String[] modelTypes, byte[] model) {
        return check(modelTypes, model);
    }

    static int check(String[] modelTypes, byte[] model) {
        Enrollment enrollment;
        try {
            enrollment = Enrollment.parse(model);
        } catch (RuntimeException e) {
            return 2;
        }
        List<String> types = Arrays.asList(enrollment.types);
        for (String type : modelTypes) {
            if (!types.contains(type)) {
                return 2;
            }
        }
        for (String version : enrollment.versions) {
            if (!version.equals(MODEL_VERSION)) {
                return 1;
            }
        }
        return 0;
    }

    public int canLoad(String[] modelTypes, String modelPath) {
        return canLoad(modelTypes, readFile(modelPath));
    }

    public String[] getEnrollmentModelTypes(byte[] model) {
        return Enrollment.parse(model).types;
    }

    public String[] getEnrollmentModelTypes(String path) {
        return getEnrollmentModelTypes(readFile(path));
    }

    public String[] getEnrollmentModelVersions(byte[] model) {
        return Enrollment.parse(model).versions;
    }

    public String[] getEnrollmentModelVersions(String path) {
        return getEnrollmentModelVersions(readFile(path));
    }

    static byte[] readFile(String path) {
        try {
            return FileUtils.readFileToByteArray(new File(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A user's enrollment: per mode (index 1 voice, 2 face) how many vectors it was made from and
     * their mean, the model types and versions it was made for, and the user it names.
     */
    static class Enrollment {
        String user = "";
        String[] types = new String[0];
        String[] versions = new String[0];
        int[] counts = new int[3];
        float[][] means = new float[3][];

        byte[] toBytes() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(ENROLLMENT_MAGIC);
                out.writeUTF(user);
                out.writeInt(types.length);
                for (int i = 0; i < types.length; i++) {
                    out.writeUTF(types[i]);
                    out.writeUTF(versions[i]);
                }
                for (int mode = 1; mode <= 2; mode++) {
                    out.writeInt(counts[mode]);
                    writeVector(out, means[mode]);
                }
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        static Enrollment parse(byte[] bytes) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                if (!ENROLLMENT_MAGIC.equals(in.readUTF())) {
                    throw new IllegalArgumentException("Not an enrollment");
                }
                Enrollment enrollment = new Enrollment();
                enrollment.user = in.readUTF();
                int n = in.readInt();
                enrollment.types = new String[n];
                enrollment.versions = new String[n];
                for (int i = 0; i < n; i++) {
                    enrollment.types[i] = in.readUTF();
                    enrollment.versions[i] = in.readUTF();
                }
                for (int mode = 1; mode <= 2; mode++) {
                    enrollment.counts[mode] = in.readInt();
                    enrollment.means[mode] = readVector(in);
                }
                return enrollment;
            } catch (IOException e) {
                throw new IllegalArgumentException("Not an enrollment", e);
            }
        }
    }

    static void writeVector(DataOutputStream out, float[] vector) throws IOException {
        out.writeInt(vector == null ? -1 : vector.length);
        if (vector != null) {
            for (float f : vector) {
                out.writeFloat(f);
            }
        }
    }

    static float[] readVector(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        float[] vector = new float[n];
        for (int i = 0; i < n; i++) {
            vector[i] = in.readFloat();
        }
        return vector;
    }
}
