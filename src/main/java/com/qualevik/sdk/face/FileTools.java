/*
 * Static helpers that read or write a whole file as a byte array and recursively delete files and
 * directories. The two storage helpers build a path by joining a folder with "/" and the file
 * name, then hand it to write. Deletion recurses depth-first: delete and deleteDirectory empty a
 * directory through cleanDirectory, which lists it and passes each entry to forceDelete, which
 * calls deleteDirectory again for any subdirectory before the now-empty parent is removed.
 */
package com.qualevik.sdk.face;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTools {

    public static String getExternalStorageFolder (String folderName) {
        return Environment.getExternalStoragePublicDirectory(folderName).getPath();
    }

    public static String getInternalStorageFolder (Context context) {
        // A null context yields an empty folder, so writeInternalStorage would then target "/"
        // plus the file name.
        if (context == null) {
            return "";
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns null if the file is absent, fewer bytes than its length arrive in one read or the
     * read fails; failures are logged and not rethrown.
     */
    public static byte[ ] read (String filePath) throws IOException {

        DataInputStream dis = null;
        byte bytesArray[ ] = null;

        try {
            File f = new File(filePath);
            // An absent file skips this block, leaving bytesArray null for the final return.
            if (f.exists()) {
                dis = new DataInputStream(new FileInputStream(f));
                int fileLength = (int) f.length();
                bytesArray = new byte[fileLength];
                // A zero-length file reads 0 of 0 bytes, passes the check below and returns an
                // empty array rather than null.
                int bytesRead = dis.read(bytesArray, 0, fileLength);
                if (bytesRead < fileLength) {
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e("DAON", "Files: Read: " + e.getMessage());
            return null;
        } finally {
            // Runs on every exit path, including the early null returns, so the stream opened
            // above is always closed.
            if (dis != null) {
                dis.close();
            }
        }
        return bytesArray;

    }

    public static void writeExternalStorage (String folderName, String fileName, byte[ ] content) throws IOException {
        write(getExternalStorageFolder(folderName) + "/" + fileName, content);
    }

    public static void writeInternalStorage (Context context, String fileName, byte[ ] content) throws IOException {
        write(getInternalStorageFolder(context) + "/" + fileName, content);
    }

    /**
     * Replaces any existing content. Failures are logged and rethrown to the caller.
     */
    public static void write (String filePath, byte[ ] content) throws IOException {

        FileOutputStream fos = null;

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Passing false opens in overwrite mode, truncating any previous content.
            fos = new FileOutputStream(file, false);
            fos.write(content);
            fos.flush();
        } catch (Exception e) {
            Log.e("DAON", "Files: Write: " + e.getMessage());
            throw e;
        } finally {
            // The close in finally still runs when the caught exception is rethrown above.
            if (fos != null) {
                fos.close();
            }
        }

    }

    public static boolean delete (final File directory) {
        if (directory == null) {
            return false;
        }
        try {
            // A plain file skips cleaning and goes straight to its own delete.
            if (directory.isDirectory()) {
                cleanDirectory(directory);
            }
        } catch (final Exception e) {}
        try {
            return directory.delete();
        } catch (final Exception e) {
            return false;
        }
    }

    public static void cleanDirectory (final File directory) throws IOException {
        final File[ ] files = listDirectoryFiles(directory);
        IOException exception = null;
        // Keeps deleting the remaining entries after a failure and rethrows only the last
        // IOException once the loop ends.
        for (final File file : files) {
            try {
                forceDelete(file);
            } catch (final IOException ioe) {
                exception = ioe;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    private static File[ ] listDirectoryFiles (final File directory) throws IOException {
        // Unlike deleteDirectory, a missing directory here throws IllegalArgumentException, which
        // cleanDirectory does not catch.
        if (!directory.exists()) {
            final String message = directory + " does not exist";
            throw new IllegalArgumentException(message);
        }

        if (!directory.isDirectory()) {
            final String message = directory + " is not a directory";
            throw new IllegalArgumentException(message);
        }

        final File[ ] files = directory.listFiles();
        // listFiles returns null when the directory cannot be read, which becomes an IOException
        // here.
        if (files == null) {
            throw new IOException("Failed to list contents of " + directory);
        }
        return files;
    }

    public static void forceDelete (final File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            // Existence is recorded before deleting so a failed delete can tell a missing file
            // (FileNotFoundException) from one that could not be removed.
            final boolean filePresent = file.exists();
            if (!file.delete()) {
                if (!filePresent) {
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                final String message = "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

    public static void deleteDirectory (final File directory) throws IOException {
        // A missing directory counts as already deleted and is a silent no-op.
        if (!directory.exists()) {
            return;
        }
        cleanDirectory(directory);
        if (!directory.delete()) {
            final String message = "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }

}
