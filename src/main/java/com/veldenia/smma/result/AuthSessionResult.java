/*
 * Holds the outcome of an authentication session, typed to MultiAuthenticator and AuthParams;
 * everything it stores and parcels is inherited from RecognizerSessionResult.
 */
package com.veldenia.smma.result;

import android.os.Parcel;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;

/**
 * This class contains results from an AuthSession.
 */
public class AuthSessionResult extends RecognizerSessionResult<MultiAuthenticator, AuthParams> {

    public AuthSessionResult(AuthParams params) {
        super(params);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the object from a
     * Parcel, through the protected constructor that restores the inherited fields.
     */
    public static final Creator<AuthSessionResult> CREATOR = new Creator<AuthSessionResult>() {
        @Override
        public AuthSessionResult createFromParcel(Parcel in) {
            return new AuthSessionResult(in);
        }

        @Override
        public AuthSessionResult[] newArray(int size) {
            return new AuthSessionResult[size];
        }
    };

    protected AuthSessionResult(Parcel in) {
        super(in);
    }
}
