/*
 * Holds the settings of an enrollment session. It makes a MultiEnroller, writes the finished
 * enrollment bytes into the enrollment store, and can rebuild the stored enrollment for the model
 * types of the current modes.
 */
package com.veldenia.smma.param;

import android.content.Context;
import android.os.Parcel;

import com.veldenia.smma.MultiEnroller;

/**
 * Params of an EnrollSession: the finished enrollment goes into the store.
 */
public class EnrollParams extends SmmaParams<MultiEnroller> {

    public EnrollParams(Context context) {
        super(context);
    }

    @Override
    public MultiEnroller newRecognizer() {
        return new MultiEnroller();
    }

    public void saveEnrollment(Context context, MultiEnroller enroller) {
        // A store must be set before this call; with a null _enrollmentStore this throws
        // NullPointerException.
        _enrollmentStore.setBytes(enroller.getEnrollment());
    }

    /**
     * The stored enrollment made again for this engine's models.
     */
    public byte[] regenerate() {
        // Rebuilds from the store's bytes with the model types from getModelAssets() and an empty
        // third byte array.
        return newRecognizer().regenerate(getModelAssets(), _enrollmentStore.getBytes(), new byte[0]);
    }

    // Parcelable Implementation
    protected EnrollParams(Parcel in) {
        super(in);
    }

    public static final Creator<EnrollParams> CREATOR = new Creator<EnrollParams>() {
        public EnrollParams createFromParcel(Parcel in) {
            return new EnrollParams(in);
        }

        public EnrollParams[] newArray(int size) {
            return new EnrollParams[size];
        }
    };
}
