// Stand-in for the runtime-permission library's request (com.github.florent37.runtimepermission), not
// served here: when all the permissions are granted the accepted block runs at once; else the platform
// request is made through a headless support Fragment, whose result runs the accepted or declined block.
package com.github.florent37.runtimepermission;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermission {

    public interface Listener {
        void onResult(PermissionResult result);
    }

    final FragmentActivity activity;
    private final String[] permissions;
    private Listener accepted;
    private Listener declined;

    public RuntimePermission(FragmentActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public RuntimePermission onAccepted(Listener listener) {
        accepted = listener;
        return this;
    }

    public RuntimePermission onDeclined(Listener listener) {
        declined = listener;
        return this;
    }

    public void ask() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (accepted != null) accepted.onResult(new PermissionResult(this, missing, missing));
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.request = this;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
        fragment.requestPermissions(missing.toArray(new String[0]), 1);
    }

    /** Called by the fragment when the platform answers; a refusal without rationale is "forever". */
    void onAnswered(Fragment fragment) {
        List<String> denied = new ArrayList<>();
        List<String> foreverDenied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (fragment.shouldShowRequestPermissionRationale(permission)) denied.add(permission);
                else foreverDenied.add(permission);
            }
        }
        PermissionResult result = new PermissionResult(this, denied, foreverDenied);
        if (denied.isEmpty() && foreverDenied.isEmpty()) {
            if (accepted != null) accepted.onResult(result);
        } else if (declined != null) {
            declined.onResult(result);
        }
    }

    public static class PermissionFragment extends Fragment {
        RuntimePermission request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // A fragment the system recreated has no request to answer.
            if (request != null) request.onAnswered(this);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
