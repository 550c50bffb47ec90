/*
 * Holds enrollment data as an in-memory byte array and makes it Parcelable in one of two modes
 * chosen at construction. Inline mode copies the array into the parcel. Cache mode puts the array
 * into the shared DataCache and parcels only the returned key, and the receiving constructor
 * removes that entry.
 */
package com.veldenia.smma.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.util.DataCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteEnrollmentStore implements EnrollmentStore {
    Logger logger = LoggerFactory.getLogger(getClass());

    protected byte[] bytes;
    /**
     * Written as the first int of the parcel, so the reader knows whether a byte array or a cache
     * key follows.
     */
    protected boolean parcelToDataCache = false;

    public ByteEnrollmentStore(byte[] bytes) {
        this(bytes, false);
    }

    public ByteEnrollmentStore() {
        this(new byte[0]);
    }

    public ByteEnrollmentStore(byte[] bytes, boolean parcelToDataCache) {
        this.bytes = bytes;
        this.parcelToDataCache = parcelToDataCache;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void delete() {
        // Empties the store with a zero-length array rather than null, which keeps getBytes and
        // toString usable afterwards.
        bytes = new byte[0];
    }

    public String toString() {
        return "byte[" + bytes.length + "]{...}";
    }

    // Parcelable Implementation
    public ByteEnrollmentStore(Parcel in) {
        this.parcelToDataCache = in.readInt() != 0;
        if (this.parcelToDataCache) {
            String key = in.readString();
            // Uses remove rather than get, so the entry is consumed. A second unmarshalling of the
            // same parcel finds no data, leaves bytes null and logs an error.
            bytes = (byte[]) DataCache.getInstance().remove(key);
            if (bytes == null) {
                logger.error("Key " + key + " not in DataCache");
            }
        } else {
            bytes = in.createByteArray();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor: the flag int comes first, then either
        // the key or the array.
        out.writeInt(parcelToDataCache ? 1 : 0);
        if (parcelToDataCache) {
            String key = DataCache.getInstance().put(bytes);
            out.writeString(key);
        } else {
            out.writeByteArray(bytes);
        }
    }

    public static final Parcelable.Creator<ByteEnrollmentStore> CREATOR = new Parcelable.Creator<ByteEnrollmentStore>() {
        public ByteEnrollmentStore createFromParcel(Parcel in) {
            return new ByteEnrollmentStore(in);
        }

        public ByteEnrollmentStore[] newArray(int size) {
            return new ByteEnrollmentStore[size];
        }
    };
}
