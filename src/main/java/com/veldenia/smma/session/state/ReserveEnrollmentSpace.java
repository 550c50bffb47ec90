/*
 * Claims disk space in the app cache before an enrollment runs by growing a placeholder file to a
 * fixed size; SaveEnrollment deletes the same file to free the space again. An earlier failure is
 * passed on unchanged, and any I/O error while growing the file ends the state with DiskSpace.
 */
package com.veldenia.smma.session.state;

import android.content.Context;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ReserveEnrollmentSpace extends RecognizerSessionState<MultiEnroller, EnrollParams, EnrollSession> {
    public ReserveEnrollmentSpace(EnrollSession session) {
        super(session);
    }

    public static File getEnrollmentReserveFile(Context context) {
        return new File(context.getCacheDir(), "enrollment_reserve.dat");
    }

    /**
     *  About 25 MB.
     */
    public long getApproximateAdditionalUserEnrollmentSize() {
        // 25 × 0x100000 = 26,214,400 bytes; the float product is exact, so rounding returns that
        // value.
        return Math.round(25f * 0x100000f);
    }

    @Override
    public void entered() {
        if (_lastExitReason != ExitReason.None) {
            exit(_lastExitReason);
        } else {
            // Reserve disk space up front so the enrollment doesn't run out of space part way through
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(getEnrollmentReserveFile(_recognitionSession.getContext()), "rws")) {
                randomAccessFile.setLength(getApproximateAdditionalUserEnrollmentSize());
                // A one-byte write at offset 0 follows setLength; in "rws" mode each write is
                // flushed to the device together with the file metadata.
                randomAccessFile.write(0);

                exit(_lastExitReason);
            } catch (IOException e) {
                _logger.error("{}", e);
                exit(ExitReason.DiskSpace);
            }
        }
    }
}
