/*
 * Pairs each loading or connection status of the app with the string resource that describes it.
 */
package com.ua.selvirex.wearcamera.enums

import androidx.annotation.StringRes
import com.ua.selvirex.wearcamera.R

enum class AppLoadingStatus(@StringRes val textResId: Int) {
    PREPARING_CONNECTION(R.string.preparing_settings),
    FIRST_SETUP_PHONE_WAITING(R.string.approve_permission),
    PREPARING_CAMERA(R.string.preparing_camera),
    PHONE_APP_NOT_INSTALLED(R.string.app_not_installed_on_phone),
    PHONE_NOT_CONNECTED(R.string.connect_your_device),
    UNSTABLE_CONNECTION(R.string.connection_not_stable),
    WATCH_APP_UPDATE_NEEDED(R.string.watch_app_out_of_date),
    PHONE_APP_UPDATE_NEEDED(R.string.phone_app_out_of_date),
    /**
     * ERROR holds 0, which is never a valid Android resource id, so it has no text to resolve.
     */
    ERROR(0);

    companion object
}
