// Stand-in for the runtime-permission library com.nabinbhandari.android.permissions (Permissions.check),
// which is not served here. Only the members the app calls. It asks through the platform's permission
// request (PermissionsActivity) and reports granted or denied to the PermissionListener.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.ArrayList;

public class Permissions {

    /** Options of the permission prompt; the app passes none. */
    public static class Options implements Serializable {
    }

    /**
     * Reports onPermissionsGranted at once when every permission is already held; otherwise asks for the missing
     * ones and reports the user's answer.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionListener handler) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onPermissionsGranted();
            return;
        }
        PermissionsActivity.permissionHandler = handler;
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putStringArrayListExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
