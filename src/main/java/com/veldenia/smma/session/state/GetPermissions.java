/*
 * Session state that ensures the runtime permission for each data provider is granted before
 * moving on. Each provider's mode maps to one Android permission, and all are checked together.
 * When all are granted, the state exits straight away with the incoming reason. Otherwise it asks
 * a PermissionsFragment to request them and waits for the result callback, where a denial exits
 * with Perms.
 */
package com.veldenia.smma.session.state;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.veldenia.perms.PermissionsFragment;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.ArrayList;
import java.util.List;

public class GetPermissions<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> implements PermissionsFragment.PermissionsCallback {

    public GetPermissions(C recognitionSession, List<RecognizerDataProvider> dataProviders) {
        super(recognitionSession, dataProviders);
    }

    @Override
    public void entered() {
        String[] perms = getPermissions();
        int[] grantResults = checkSelfPermission(_recognitionSession.getContext(), perms);
        if (allGranted(grantResults)) {
            // Reuses the result callback with request code 0, so the already-granted path exits
            // the same way as a granted request.
            onRequestPermissionsResult(0, perms, grantResults);
        }
        else {
            // The session context is cast to FragmentActivity here, so any other context type
            // throws a ClassCastException.
            PermissionsFragment.requestPermissions((FragmentActivity)_recognitionSession.getContext(), perms, this);
        }
    }

    @Override
    public void abortAuthentication(ExitReason exitReason) {
        _logger.debug("Aborted {}", exitReason);
        exit(exitReason);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If an abort or another path already finished the state's task, a late result is dropped.
        if (_task.isCancelled() || _task.isCompleted() || _task.isFaulted())
            return;

        if (allGranted(grantResults)) {
            exit(_lastExitReason);
        } else {
            exit(ExitReason.Perms);
        }
    }

    protected String[] getPermissions()
    {
        ArrayList<String> perms = new ArrayList<String>();
        for (RecognizerDataProvider provider : _dataProviders) {
            // One permission per provider, in list order; two providers with the same mode add the
            // same permission twice, and an unknown mode throws.
            perms.add(getPermissionFromMode(provider.getMode()));
        }

        return perms.toArray(new String[perms.size()]);
    }

    protected String getPermissionFromMode(int mode)
    {
        // 1 = audio data, 2 = image data
        switch (mode)
        {
            case 1: return Manifest.permission.RECORD_AUDIO;
            case 2: return Manifest.permission.CAMERA;
            default: throw new IllegalArgumentException("Unknown mode " + mode);
        }
    }

    protected int[] checkSelfPermission(Context context, String[] permissions)
    {
        // Results line up index by index with the permissions array.
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i< permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
        }

        return grantResults;
    }

    protected boolean allGranted(int[] grantedResults)
    {
        int grantedCount = 0;
        for (int res: grantedResults)
            if (res == PackageManager.PERMISSION_GRANTED)
                grantedCount++;

        // An empty array counts as all granted (0 equals 0); for example GRANTED and DENIED give a
        // count of 1 out of 2, so false.
        return (grantedCount == grantedResults.length);
    }
}
