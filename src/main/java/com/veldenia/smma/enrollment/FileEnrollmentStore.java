/*
 * Backs enrollment data with a file on disk that is read and written whole on each call, with no
 * bytes kept in memory. The File is the store's identity and is all that is carried through a
 * Parcel or JSON. Two stores for the same path therefore compare equal and share contents.
 */
package com.veldenia.smma.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileEnrollmentStore implements EnrollmentStore {
    protected File file;

    public FileEnrollmentStore(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public byte[] getBytes() {
        try {
            if(file.exists()) {
                return FileUtils.readFileToByteArray(file);
            } else {
                // A missing file reads as zero bytes rather than failing.
                return new byte[]{};
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setBytes(byte[] bytes) {
        try {
            // If the path's string form has zero length, the method writes nothing and throws
            // nothing, so the bytes are silently dropped.
            if (file.toString().length() > 0) {
                FileUtils.writeByteArrayToFile(file, bytes);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void delete() {
        // deleteQuietly reports no failure, including when the file is already gone.
        FileUtils.deleteQuietly(file);
    }

    public String toString() {
        return file.toString();
    }

    public boolean equals(Object other) {
        if (other instanceof FileEnrollmentStore) {
            // Equality and hashCode both rest on File, so stores are compared by path as File
            // defines it, not by file contents.
            return this.file.equals(((FileEnrollmentStore) other).getFile());
        } else {
            return false;
        }
    }

    public int hashCode() {
        return file.hashCode();
    }

    // Parcelable Implementation
    public FileEnrollmentStore(Parcel in) {
        // Only the path travels in the parcel; the receiver reads the current file contents
        // itself.
        file = new File(in.readString());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(file.toString());
    }

    public static final Parcelable.Creator<FileEnrollmentStore> CREATOR = new Parcelable.Creator<FileEnrollmentStore>() {
        public FileEnrollmentStore createFromParcel(Parcel in) {
            return new FileEnrollmentStore(in);
        }

        public FileEnrollmentStore[] newArray(int size) {
            return new FileEnrollmentStore[size];
        }
    };

    // JSON Implementation
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("file", file.toString());
        return jsonObject;
    }

    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // Without a "file" key the existing file is kept, so fromJSON can be applied on top of an
        // already constructed instance.
        if(jsonObject.has("file")) {
            file = new File(jsonObject.getString("file"));
        }
    }

}
