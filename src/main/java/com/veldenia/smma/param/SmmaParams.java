/*
 * Holds the settings shared by recognition sessions, with defaults of both modes, no liveness,
 * security level 0 and a 30-second timeout. makeRecognizer builds a bare recognizer through the
 * subclass's newRecognizer, then applies modes, liveness, security level and log folder. The same
 * fields round-trip through toJSON/fromJSON and through the Parcel, and subclasses extend both
 * paths by calling super first. Static helpers turn a camera preview or an AudioRecord into the
 * descriptors the engine takes.
 */
package com.veldenia.smma.param;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.veldenia.smma.AudioDescriptor;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.enrollment.ByteEnrollmentStore;
import com.veldenia.smma.enrollment.EnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of a recognition session: which modes (1 voice, 2 face, 3 both), liveness,
 * security level, timeout, log folder and where the enrollment is kept. Makes the session's
 * recognizer from them.
 */
public abstract class SmmaParams<T extends MultiRecognizer> implements Parcelable {

    /**
     * The default of 3 selects voice and face together, and getModelAssets expands it into two
     * model types.
     */
    protected int _modes = 3;
    protected boolean _liveness = false;
    protected int _securityLevel = 0;
    /**
     * This value is saved in JSON and the Parcel but is not passed to the recognizer by
     * makeRecognizer.
     */
    protected long _timeoutMS = 30000;
    protected File _logDir;
    /**
     * This may be null, and subclasses check for that or require a store before use.
     */
    protected EnrollmentStore _enrollmentStore;

    public SmmaParams(Context context) {
    }

    /**
     * A bare recognizer of the session's kind.
     */
    public abstract T newRecognizer();

    /**
     * A recognizer set up from these params.
     */
    public T makeRecognizer() {
        T recognizer = newRecognizer();
        recognizer.setModes(_modes);
        recognizer.setLiveness(_liveness);
        recognizer.setSecurityLevel(_securityLevel);
        // A null log folder is passed through as a null path.
        recognizer.setLogDir(_logDir == null ? null : _logDir.getPath());
        return recognizer;
    }

    /**
     * The model types of the modes in use.
     */
    public String[] getModelAssets() {
        // For example, modes 3 yields {getModelType(1), getModelType(2)}, while modes 2 yields the
        // single entry getModelType(2). Any other value is passed to getModelType unchanged.
        if (_modes == 3) {
            return new String[]{MultiRecognizer.getModelType(1), MultiRecognizer.getModelType(2)};
        }
        return new String[]{MultiRecognizer.getModelType(_modes)};
    }

    public String getSmmaVersion() {
        return MultiRecognizer.getVersion();
    }

    public long getSmmaExpiration() {
        return MultiRecognizer.getExpiration();
    }

    public static ImageDescriptor makeImageDescriptor(Camera camera, int rotation) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The size comes from the camera's current preview parameters, and the format is always
        // FORMAT_YUV.
        return new ImageDescriptor(size.width, size.height, rotation, false, ImageDescriptor.FORMAT_YUV);
    }

    public static AudioDescriptor makeAudioDescriptor(AudioRecord record) {
        int encoding = record.getAudioFormat();
        // 8-bit PCM maps to 8 bits and float PCM to 32. Any other encoding, including AudioUtil's
        // 16-bit PCM, maps to 16.
        int bits = encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 32 : 16;
        return new AudioDescriptor(record.getSampleRate(), record.getChannelCount(), bits);
    }

    public void setModes(int modes) {
        _modes = modes;
    }

    public void setLiveness(boolean liveness) {
        _liveness = liveness;
    }

    public void setSecurityLevel(int securityLevel) {
        _securityLevel = securityLevel;
    }

    public void setTimeoutMS(long timeoutMS) {
        _timeoutMS = timeoutMS;
    }

    public void setLogDir(File logDir) {
        _logDir = logDir;
    }

    public EnrollmentStore getEnrollmentStore() {
        return _enrollmentStore;
    }

    public void setEnrollmentStore(EnrollmentStore enrollmentStore) {
        _enrollmentStore = enrollmentStore;
    }

    // JSON Implementation
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("modes", _modes);
        json.put("liveness", _liveness);
        json.put("securityLevel", _securityLevel);
        json.put("timeoutMS", _timeoutMS);
        if (_logDir != null) {
            json.put("logDir", _logDir.getPath());
        }
        // A file store goes as its JSON, a byte store as its bytes in Base64.
        if (_enrollmentStore instanceof FileEnrollmentStore) {
            // Only these two store types are written. A store of any other type is left out of the
            // JSON, so fromJSON will not restore it.
            json.put("enrollmentFile", ((FileEnrollmentStore) _enrollmentStore).toJSON());
        } else if (_enrollmentStore instanceof ByteEnrollmentStore) {
            json.put("enrollmentBytes", Base64.encodeToString(_enrollmentStore.getBytes(), Base64.NO_WRAP));
        }
        return json;
    }

    /**
     * Sets what the JSON holds and keeps the rest.
     */
    public void fromJSON(JSONObject json) throws JSONException {
        // Each opt call uses the current value as its default, so a missing key keeps what the
        // object already holds.
        _modes = json.optInt("modes", _modes);
        _liveness = json.optBoolean("liveness", _liveness);
        _securityLevel = json.optInt("securityLevel", _securityLevel);
        _timeoutMS = json.optLong("timeoutMS", _timeoutMS);
        if (json.has("logDir")) {
            _logDir = new File(json.getString("logDir"));
        }
        // When both keys are present, enrollmentFile wins. When neither is present, the current
        // store is kept.
        if (json.has("enrollmentFile")) {
            // The store is built, then its path and settings are set from the nested object by its
            // own fromJSON.
            FileEnrollmentStore store = new FileEnrollmentStore(new File(""));
            store.fromJSON(json.getJSONObject("enrollmentFile"));
            _enrollmentStore = store;
        } else if (json.has("enrollmentBytes")) {
            _enrollmentStore = new ByteEnrollmentStore(Base64.decode(json.getString("enrollmentBytes"), Base64.NO_WRAP));
        }
    }

    // Parcelable Implementation
    protected SmmaParams(Parcel in) {
        // The fields are read in exactly the order writeToParcel writes them, and the boolean
        // travels as an int where 0 means false.
        _modes = in.readInt();
        _liveness = in.readInt() != 0;
        _securityLevel = in.readInt();
        _timeoutMS = in.readLong();
        String logDir = in.readString();
        _logDir = logDir == null ? null : new File(logDir);
        // This class's loader is used so the concrete store class can be found. A null store
        // written by writeToParcel comes back as null.
        _enrollmentStore = in.readParcelable(SmmaParams.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(_modes);
        out.writeInt(_liveness ? 1 : 0);
        out.writeInt(_securityLevel);
        out.writeLong(_timeoutMS);
        out.writeString(_logDir == null ? null : _logDir.getPath());
        // writeParcelable records the store's class, so the same EnrollmentStore type is recreated
        // on the other side.
        out.writeParcelable(_enrollmentStore, flags);
    }
}
