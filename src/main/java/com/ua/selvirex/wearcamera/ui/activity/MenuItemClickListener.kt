/*
 * Handles the main popup menu by building an intent for each item and starting it from
 * MainActivity. Settings starts with request code 1, and MainActivity answers that code by
 * reloading the files. The share, email and translation intents are checked with
 * canResolveActivity first. Share does nothing when no app can handle it, while email and
 * translation show a toast. Every click, matched or not, is reported as consumed.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.content.Intent
import android.os.Build
import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.ua.selvirex.wearcamera.IntentUtils
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.ToastUtils
import com.ua.selvirex.wearcamera.canResolveActivity

internal class MenuItemClickListener(private val activity: MainActivity) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.watchSetupItem -> {
                activity.startActivity(InstructionActivity.createIntent(activity, true))
            }
            R.id.settingsItem -> {
                activity.startActivityForResult(Intent(activity, SettingsActivity::class.java), 1)
            }
            R.id.shareWithFriendsItem -> {
                val title = activity.getString(R.string.share_subject, activity.getString(R.string.app_name))
                val text = activity.getString(R.string.share_text) + " \nhttps://play.google.com/store/apps/details?id=com.example.wearcamera"
                val intent = IntentUtils.createShareIntent(activity, title, text, null, false)

                if (canResolveActivity(intent, activity)) {
                    activity.startActivity(intent)
                }
            }
            R.id.rateAppItem -> {
                activity.startActivity(IntentUtils.rateLink("com.example.wearcamera"))
            }
            R.id.moreAppsItem -> {
                activity.startActivity(IntentUtils.webLink("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"))
            }
            R.id.sendEmailItem -> {
                val email = "support@mail.example"
                // For example "acme" becomes "Acme", and a null or empty value becomes an empty
                // string.
                var manufacturer = Build.MANUFACTURER
                // Capitalize the first letter of the manufacturer
                if (manufacturer != null && manufacturer.isNotEmpty()) {
                    val firstChar = manufacturer[0]
                    if (!Character.isUpperCase(firstChar)) {
                        manufacturer = Character.toUpperCase(firstChar).toString() + manufacturer.substring(1)
                    }
                } else {
                    manufacturer = ""
                }
                val deviceManufacturer = Build.MANUFACTURER
                var model = Build.MODEL
                // Drop the manufacturer prefix from the model name
                if (model != deviceManufacturer && model.startsWith(deviceManufacturer)) {
                    model = model.substring(deviceManufacturer.length + 1, model.length)
                }
                // The subject lists the app name, the device manufacturer and model, and the
                // Android release with its SDK level, separated by slashes.
                val subject = "${activity.getString(R.string.app_name)} 5.2 - " +
                        "$manufacturer / " +
                        "$model / " +
                        "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"
                val myIntent = IntentUtils.createEmailIntent(email, subject, "")
                if (canResolveActivity(myIntent, activity)) {
                    activity.startActivity(myIntent)
                } else {
                    ToastUtils.showToast(activity, R.string.application_not_found)
                }
            }
            R.id.helpWithTranslationItem -> {
                val intent = IntentUtils.webLink("https://translations.example/collaboration/project?id=PROJECT_ID")
                if (canResolveActivity(intent, activity)) {
                    activity.startActivity(intent)
                } else {
                    ToastUtils.showToast(activity, R.string.application_not_found)
                }
            }
        }

        // Returns true even for ids not matched above, so no click is passed on.
        return true
    }
}
