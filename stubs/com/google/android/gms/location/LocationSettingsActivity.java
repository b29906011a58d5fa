// Part of the Google Play services stand-in (com.google.android.gms.location): the screen a failed location
// settings check resolves through. It opens the system's location settings and, on return, answers
// RESULT_OK when the GPS or the network provider is on, else RESULT_CANCELED.
// Must be declared in the manifest (a translucent theme hides it).
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class LocationSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(SettingsClient.anyProviderEnabled(this) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
