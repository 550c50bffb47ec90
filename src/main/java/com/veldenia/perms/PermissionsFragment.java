package com.veldenia.perms;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A fragment without a view that asks for runtime permissions on behalf of a caller that is not a
 * fragment or an activity, hands the answer to the caller's callback, and removes itself.
 */
public class PermissionsFragment extends Fragment {

    public interface PermissionsCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static final String TAG = "PermissionsFragment";
    public static final int REQUEST_CODE = 1;

    protected String[] _permissions;
    protected PermissionsCallback _callback;

    /**
     * Must be called on the main thread.
     */
    public static void requestPermissions(FragmentActivity activity, String[] permissions, PermissionsCallback callback) {
        PermissionsFragment fragment = new PermissionsFragment();
        fragment._permissions = permissions;
        fragment._callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(_permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        _callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
