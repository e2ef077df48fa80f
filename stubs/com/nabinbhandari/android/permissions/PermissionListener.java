// Stand-in for the permission callback of the runtime-permission library com.nabinbhandari.android.permissions
// (not served here), under the names the app calls: it hears whether the asked permissions were granted.
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionListener {

    /** Every asked permission is granted. */
    public abstract void onPermissionsGranted();

    /** At least one asked permission was refused; deniedPermissions lists them. */
    public void onPermissionsDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
