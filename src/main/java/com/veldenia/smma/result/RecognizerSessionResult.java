/*
 * Carries what a recognition session produced (its exit reason, parameters, session log path and
 * recognizer) and moves it across a Parcel. The recognizer itself is not written into the parcel.
 * A DataCache key is written in its place, and the reading constructor takes the object back out
 * of the cache. writeToParcel and the Parcel constructor must therefore keep the same field order.
 */
package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.util.DataCache;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains results from a recognition session.
 */
public abstract class RecognizerSessionResult<T extends MultiRecognizer, P extends SmmaParams<T>> implements Parcelable {

    /**
     * Field name to be used when saving/restoring data to/from a Bundle
     */
    public static final String FIELD_NAME = "RecognizerSessionResult";

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Stays None until a caller sets a reason, so an unset result parcels as None.
     */
    ExitReason exitReason = ExitReason.None;

    P params;

    File sessionLogPath;

    T recognizer;

    public RecognizerSessionResult(P params) {
        this.params = params;
    }

    public void setExitReason(ExitReason exitReason) {
        this.exitReason = exitReason;
    }

    public ExitReason getExitReason() {
        return exitReason;
    }

    public P getParams() {
        return params;
    }

    public void setParams(P params) {
        this.params = params;
    }

    public File getSessionLogPath() {
        return sessionLogPath;
    }

    public void setSessionLogPath(File sessionLogPath) {
        this.sessionLogPath = sessionLogPath;
    }

    public T getRecognizer() {
        return recognizer;
    }

    public void setRecognizer(T recognizer) {
        this.recognizer = recognizer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(exitReason);
        dest.writeParcelable(params, flags);
        // The File crosses the parcel as a path string, with null kept as null by fileToString.
        dest.writeString(fileToString(sessionLogPath));
        if (recognizer == null) {
            dest.writeString(null);
        } else {
            // Only the key written for the recognizer crosses the parcel, while the object is held
            // in the shared DataCache instance; a null recognizer writes a null key instead.
            String key = DataCache.getInstance().put(recognizer);
            dest.writeString(key);
        }
    }

    protected RecognizerSessionResult(Parcel in) {
        // The concrete subclass's class loader is passed to readParcelable so it can resolve the
        // params class.
        ClassLoader loader = getClass().getClassLoader();
        exitReason = (ExitReason) in.readSerializable();
        params = in.readParcelable(loader);
        sessionLogPath = fileFromString(in.readString());
        String key = in.readString();
        if (key != null) {
            // The entry is taken out by key; if it is absent, recognizer stays null and only an
            // error is logged.
            recognizer = (T) DataCache.getInstance().remove(key);
            if (recognizer == null) {
                logger.error("Key " + key + " not in DataCache");
            }
        }
    }

    protected static String fileToString(File file) {
        return (file == null) ? null : file.toString();
    }

    protected static File fileFromString(String path) {
        return (path == null) ? null : new File(path);
    }
}
