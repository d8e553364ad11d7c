/*
 * Opens this app's details page in the system settings, where the user can grant what can no
 * longer be asked for; the answer comes back to the activity's onActivityResult.
 */
package com.belberio.permission.runtime;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.belberio.permission.source.Source;

public class Setting {

    private final Source mSource;

    Setting(Source source) {
        this.mSource = source;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mSource.getContext().getPackageName(), null));
        mSource.startActivityForResult(intent, requestCode);
    }
}
