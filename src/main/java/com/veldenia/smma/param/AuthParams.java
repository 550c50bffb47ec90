/*
 * Holds the settings of an authentication session. It adds an optional auth-state path, which is
 * kept through JSON and Parcel, and its makeRecognizer loads the stored enrollment into a
 * MultiAuthenticator already configured by the base class.
 */
package com.veldenia.smma.param;

import android.content.Context;
import android.os.Parcel;

import com.veldenia.smma.MultiAuthenticator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params of an AuthSession: its authenticator is loaded with the enrollment in the store, when the
 * store holds one.
 */
public class AuthParams extends SmmaParams<MultiAuthenticator> {

    protected File _authStatePath;

    public AuthParams(Context context) {
        super(context);
    }

    @Override
    public MultiAuthenticator newRecognizer() {
        return new MultiAuthenticator();
    }

    @Override
    public MultiAuthenticator makeRecognizer() {
        MultiAuthenticator authenticator = super.makeRecognizer();
        // When there is no store, or the store yields null or zero bytes, the authenticator is
        // returned configured but with nothing loaded.
        byte[] enrollment = _enrollmentStore == null ? null : _enrollmentStore.getBytes();
        if (enrollment != null && enrollment.length > 0) {
            authenticator.load(getModelAssets(), enrollment);
        }
        return authenticator;
    }

    public void setAuthStatePath(File authStatePath) {
        _authStatePath = authStatePath;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        // The key is written only when a path is set, and fromJSON leaves the field unchanged when
        // the key is absent.
        if (_authStatePath != null) {
            json.put("authStatePath", _authStatePath.getPath());
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);
        if (json.has("authStatePath")) {
            _authStatePath = new File(json.getString("authStatePath"));
        }
    }

    // Parcelable Implementation
    protected AuthParams(Parcel in) {
        // The read order must mirror writeToParcel: the base-class fields come first, then the
        // path string, where a null string means no path.
        super(in);
        String authStatePath = in.readString();
        _authStatePath = authStatePath == null ? null : new File(authStatePath);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(_authStatePath == null ? null : _authStatePath.getPath());
    }

    public static final Creator<AuthParams> CREATOR = new Creator<AuthParams>() {
        public AuthParams createFromParcel(Parcel in) {
            return new AuthParams(in);
        }

        public AuthParams[] newArray(int size) {
            return new AuthParams[size];
        }
    };
}
