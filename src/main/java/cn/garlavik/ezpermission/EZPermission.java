/*
 * Gathers permission groups into one flat list, checks it against the context, and requests the
 * missing permissions through a headless RequestFragment added to the activity. The fragment asks
 * in onCreate, removes itself in onRequestPermissionsResult, and runs the callback only when every
 * requested permission comes back granted. A denial therefore leaves the callback uncalled.
 */
package cn.garlavik.ezpermission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks and requests runtime permissions, for example
 * EZPermission.permissions(Permission.CAMERA, Permission.STORAGE).apply(activity, callback).
 */
public class EZPermission {

    private static final String FRAGMENT_TAG = "cn.garlavik.ezpermission.request";
    private static final int REQUEST_CODE = 0x5E2;

    /**
     * Flattened in group order; a permission listed in two groups is kept twice, which only
     * repeats its check.
     */
    private final List<String> mPermissions = new ArrayList<>();

    private EZPermission(String[]... groups) {
        for (String[] group : groups) {
            // addAll copies each group's entries, so later changes to the arrays do not affect
            // this list.
            Collections.addAll(mPermissions, group);
        }
    }

    public static EZPermission permissions(String[]... groups) {
        return new EZPermission(groups);
    }

    /**
     * True only when every listed permission is granted.
     */
    public boolean available(Context context) {
        return getDenied(context).isEmpty();
    }

    /**
     * Requests the permissions not yet granted. The callback runs at once when nothing is missing,
     * otherwise after the user grants all of them. The context must be an Activity, which hosts a
     * headless fragment that receives the system result.
     */
    public void apply(Context context, PermissionCallbackImpl callback) {
        List<String> denied = getDenied(context);
        if (denied.isEmpty()) {
            callback.onAllPermissionsGranted();
            return;
        }
        // The cast throws ClassCastException for a context that is not an Activity, such as the
        // application context.
        FragmentManager manager = ((Activity) context).getFragmentManager();
        RequestFragment fragment = new RequestFragment();
        // Only the missing permissions are requested, e.g. with CAMERA granted and storage
        // missing, only storage is asked for.
        fragment.mPermissions = denied.toArray(new String[0]);
        fragment.mCallback = callback;
        // commitAllowingStateLoss lets the request go ahead even after the activity has saved its
        // state.
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    private List<String> getDenied(Context context) {
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            // Any state other than PERMISSION_GRANTED counts as missing.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Asks once when attached and removes itself when the answer arrives.
     */
    public static class RequestFragment extends Fragment {

        /**
         * Set by apply just before the fragment is added. They are plain fields rather than
         * arguments, so they do not survive recreation.
         */
        private String[] mPermissions;
        private PermissionCallbackImpl mCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment recreated by the system has lost its request and callback.
            if (mPermissions == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // Calling requestPermissions on the fragment sends the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(mPermissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Removed first, so the fragment is gone whether or not the callback runs.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // An empty result means the request was interrupted, which counts as not granted.
            boolean granted = grantResults.length > 0;
            // A single denial is enough, e.g. results [GRANTED, DENIED] leave granted false.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // A fragment recreated while the system asked has no callback to run.
            if (granted && mCallback != null) {
                mCallback.onAllPermissionsGranted();
            }
        }
    }
}
