// Stand-in for the runtime-permission library's PermissionResult (com.github.florent37.runtimepermission),
// not served here: the outcome of one request, handed to the accepted or declined block.
package com.github.florent37.runtimepermission;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import java.util.List;

public class PermissionResult {

    private final RuntimePermission request;
    private final List<String> denied;
    private final List<String> foreverDenied;

    PermissionResult(RuntimePermission request, List<String> denied, List<String> foreverDenied) {
        this.request = request;
        this.denied = denied;
        this.foreverDenied = foreverDenied;
    }

    /** Some permission was refused and may be asked for again. */
    public boolean hasDenied() {
        return !denied.isEmpty();
    }

    /** Some permission was refused with "don't ask again": only the settings screen can grant it. */
    public boolean hasForeverDenied() {
        return !foreverDenied.isEmpty();
    }

    /** Asks again, with the same blocks. */
    public void askAgain() {
        request.ask();
    }

    /** Opens the app's page in the system settings. */
    public void goToSettings() {
        FragmentActivity activity = request.activity;
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
