// Stand-in for the store's licensing service (the Play Store app's com.android.vending.licensing
// ILicensingService, which asks the store's licence server), a host this machine lacks. It answers every
// request as the store answers for an app the user has not bought: NOT_LICENSED. It never answers
// LICENSED, and it holds no store signing key, so its answers carry no signature.
package com.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public final class LicensingService {

    /** Server response code for an app the user has no licence for. */
    public static final int NOT_LICENSED = 0x1;

    /** Receives the server's answer (ILicenseResultListener.verifyLicense). */
    public interface ResultListener {
        void verifyLicense(int responseCode, String signedData, String signature);
    }

    private LicensingService() {
    }

    /**
     * Asks for the licence of packageName; the answer comes later on the main thread, as a reply over
     * binder would. signedData has the server's layout: code|nonce|package|versionCode.
     */
    public static void checkLicense(Context context, long nonce, String packageName, ResultListener listener) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        final String signedData = NOT_LICENSED + "|" + nonce + "|" + packageName + "|" + versionCode;
        new Handler(Looper.getMainLooper()).post(() -> listener.verifyLicense(NOT_LICENSED, signedData, null));
    }
}
