/*
 * Holds the outcome of an enrollment session, typed to MultiEnroller and EnrollParams; everything
 * it stores and parcels is inherited from RecognizerSessionResult.
 */
package com.veldenia.smma.result;

import android.os.Parcel;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;

/**
 * This class contains results from an EnrollSession.
 */
public class EnrollSessionResult extends RecognizerSessionResult<MultiEnroller, EnrollParams> {

    public EnrollSessionResult(EnrollParams params) {
        super(params);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the object from a
     * Parcel, through the protected constructor that restores the inherited fields.
     */
    public static final Creator<EnrollSessionResult> CREATOR = new Creator<EnrollSessionResult>() {
        @Override
        public EnrollSessionResult createFromParcel(Parcel in) {
            return new EnrollSessionResult(in);
        }

        @Override
        public EnrollSessionResult[] newArray(int size) {
            return new EnrollSessionResult[size];
        }
    };

    protected EnrollSessionResult(Parcel in) {
        super(in);
    }

}
