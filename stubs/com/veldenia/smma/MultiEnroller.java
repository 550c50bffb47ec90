// Stand-in for the native recognition engine's enroller (the engine can't be had here). The
// enrollment is the per-mode mean of the vectors fed (see MultiRecognizer), merged with a loaded
// enrollment if any; it is done once each mode in use had enough of them. The media is every
// vector fed, from which an enrollment can be made again.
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
import java.util.List;

public class MultiEnroller extends MultiRecognizer {

    public MultiEnroller() {
    }

    @Override
    protected int count(int mode) {
        return super.count(mode) + (_enrollment == null ? 0 : _enrollment.counts[mode]);
    }

    public synchronized boolean isEnrollmentDone() {
        return (!usesMode(1) || count(1) >= VOICE_MIN_CHUNKS) && (!usesMode(2) || count(2) >= FACE_MIN_FRAMES);
    }

    /**
     * The enrollment of what was fed so far (and loaded before), naming a user made from it.
     */
    public synchronized byte[] getEnrollment() {
        Enrollment enrollment = new Enrollment();
        List<String> types = new ArrayList<>();
        for (int mode = 1; mode <= 2; mode++) {
            int loaded = _enrollment == null ? 0 : _enrollment.counts[mode];
            int fed = _fed.get(mode).size();
            enrollment.counts[mode] = loaded + fed;
            if (loaded + fed == 0) {
                continue;
            }
            types.add(getModelType(mode));
            float[] mean = fed > 0 ? fedMean(mode) : _enrollment.means[mode];
            if (loaded > 0 && fed > 0) {
                for (int i = 0; i < mean.length; i++) {
                    mean[i] = (mean[i] * fed + _enrollment.means[mode][i] * loaded) / (fed + loaded);
                }
            }
            enrollment.means[mode] = mean;
        }
        enrollment.types = types.toArray(new String[0]);
        enrollment.versions = new String[types.size()];
        Arrays.fill(enrollment.versions, MODEL_VERSION);
        enrollment.user = (_enrollment != null) ? _enrollment.user
                : String.format("user-%08x", Arrays.hashCode(enrollment.toBytes()));
        return enrollment.toBytes();
    }

    public void save(String path) {
        writeFile(path, getEnrollment());
    }

    /**
     * Every vector fed so far.
     */
    public synchronized byte[] getMedia() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(MEDIA_MAGIC);
            for (int mode = 1; mode <= 2; mode++) {
                out.writeInt(_fed.get(mode).size());
                for (float[] vector : _fed.get(mode)) {
                    writeVector(out, vector);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveMedia(String path) {
        writeFile(path, getMedia());
    }

    /**
     * Replaces the vectors fed so far with the media's.
     */
    public synchronized void loadMedia(byte[] media) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(media));
            if (!MEDIA_MAGIC.equals(in.readUTF())) {
                throw new IllegalArgumentException("Not enrollment media");
            }
            for (int mode = 1; mode <= 2; mode++) {
                List<float[]> vectors = _fed.get(mode);
                vectors.clear();
                for (int n = in.readInt(); n > 0; n--) {
                    vectors.add(readVector(in));
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not enrollment media", e);
        }
    }

    public void loadMedia(String path) {
        loadMedia(readFile(path));
    }

    /**
     * Makes the enrollment again for the model types and version (empty: this engine's), from the
     * media when there is any, else from the enrollment's own means; the user stays the same.
     */
    public byte[] regenerate(String[] modelTypes, byte[] enrollment, byte[] media, String modelVersion) {
        Enrollment regenerated = Enrollment.parse(enrollment);
        if (media != null && media.length > 0) {
            MultiEnroller enroller = new MultiEnroller();
            enroller.loadMedia(media);
            for (int mode = 1; mode <= 2; mode++) {
                regenerated.counts[mode] = enroller._fed.get(mode).size();
                regenerated.means[mode] = enroller.fedMean(mode);
            }
        }
        regenerated.types = modelTypes.clone();
        regenerated.versions = new String[modelTypes.length];
        Arrays.fill(regenerated.versions, modelVersion.isEmpty() ? MODEL_VERSION : modelVersion);
        return regenerated.toBytes();
    }

    public byte[] regenerate(String[] modelTypes, byte[] enrollment, byte[] media) {
        return regenerate(modelTypes, enrollment, media, "");
    }

    /**
     * Regenerates the enrollment file in place.
     */
    public void regenerate(String[] modelTypes, String enrollmentPath, String mediaPath, String modelVersion) {
        writeFile(enrollmentPath, regenerate(modelTypes, readFile(enrollmentPath), readFile(mediaPath), modelVersion));
    }

    public void regenerate(String[] modelTypes, String enrollmentPath, String mediaPath) {
        regenerate(modelTypes, enrollmentPath, mediaPath, "");
    }

    static void writeFile(String path, byte[] bytes) {
        try {
            FileUtils.writeByteArrayToFile(new File(path), bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
