/*
 * Collects top-level helpers for argument checks, failure wrapping, identity hex strings, intent
 * resolution, string interleaving, editor hints, MaterialDialog text and toasts. The toast helpers
 * form a chain. ToastUtils serves Context callers and forwards Activity contexts to the Activity
 * extensions. showToastOnUi moves the call onto the main thread when needed. showToast drops the
 * toast once the activity is finishing or destroyed. The remaining helpers are independent of each
 * other.
 */
package com.ua.selvirex.wearcamera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.WithHint
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Returns the value unchanged so it can be used inline. Any negative value, such as -1, throws
 * IllegalArgumentException with no message.
 */
fun checkNonNegative(value: Int): Int {
    if (value < 0) {
        throw IllegalArgumentException()
    }
    return value
}

/**
 * The message is turned into text only on failure, so a null message yields the text "null".
 */
fun <T> requireNonNull(value: T?, message: Any?): T {
    if (value == null) {
        throw NullPointerException(message.toString())
    }
    return value
}

/**
 * The Failure is typed as Any so it can be returned where a normal result would be, as
 * DispatchedContinuation.toString does.
 */
fun createFailure(exception: Throwable): Any = Outcome.Failure(exception)

fun classSimpleName(value: Any): String = value.javaClass.simpleName

/**
 * Uses the identity hash, so an overridden hashCode has no effect. A null value gives 0, printed
 * as "0".
 */
fun hexAddress(value: Any?): String = Integer.toHexString(System.identityHashCode(value))

/**
 * Runs the callbacks in list order with the same dialog. An exception from one callback skips the
 * rest.
 */
fun List<(MaterialDialog) -> Unit>.invokeAll(dialog: MaterialDialog) {
    for (callback in this) {
        callback(dialog)
    }
}

// True when an exported activity, or one of this app, can handle the intent
fun canResolveActivity(intent: Intent, context: Context): Boolean {
    try {
        // MATCH_DEFAULT_ONLY limits the results to activities that accept CATEGORY_DEFAULT. Any
        // exception is printed and treated as no match.
        val activities = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (info in activities) {
            val activityInfo = info.activityInfo
            if (activityInfo.exported || activityInfo.packageName == BuildConfig.APPLICATION_ID) {
                return true
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

// Merges two strings character by character; the first one may be one character longer
fun interleave(first: String, second: String): String {
    // For example, ("abc", "xy") gives "axbyc" and ("ab", "xy") gives "axby". A second string that
    // is longer, or a first string two or more longer, throws.
    val difference = first.length - second.length
    if (difference < 0 || difference > 1) {
        throw IllegalArgumentException("Invalid input received")
    }
    val builder = StringBuilder(first.length + second.length)
    for (index in first.indices) {
        builder.append(first[index])
        if (second.length > index) {
            builder.append(second[index])
        }
    }
    return builder.toString()
}

// Takes the hint of the nearest WithHint ancestor when the editor has none
fun applyHintToInputConnection(connection: InputConnection?, info: EditorInfo, view: View): InputConnection? {
    if (connection != null && info.hintText == null) {
        var parent: ViewParent? = view.parent
        // The walk stops at the first ancestor that is not a View. Only info is ever changed; the
        // connection is returned as it came in every path.
        while (parent is View) {
            if (parent is WithHint) {
                info.hintText = parent.getHint()
                return connection
            }
            parent = parent.parent
        }
        return connection
    }
    return connection
}

fun MaterialDialog.populateText(
    textView: TextView,
    textRes: Int? = null,
    text: CharSequence? = null,
    fallback: Int = 0,
    typeface: Typeface?,
    textColor: Int? = null
) {
    // Explicit text takes priority over textRes, which takes priority over fallback. A resource id
    // of 0 means none, so with no text, no textRes and fallback 0 the TextView is hidden.
    val value: CharSequence? = text ?: run {
        val resourceId = textRes ?: fallback
        if (resourceId != 0) windowContext.resources.getText(resourceId) else null
    }
    if (value != null) {
        (textView.parent as View).visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
        textView.text = value
        if (typeface != null) {
            textView.typeface = typeface
        }
        TextColorUtils.maybeSetTextColor(textView, windowContext, textColor)
    } else {
        textView.visibility = View.GONE
    }
}

fun Activity.showToast(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    // Uses the application context, and shows nothing once the activity is finishing or destroyed.
    if (!isFinishing && !isDestroyed) {
        Toast.makeText(applicationContext, resId, duration).show()
    }
}

fun Activity.showToast(text: String, duration: Int) {
    if (!isFinishing && !isDestroyed) {
        Toast.makeText(applicationContext, text, duration).show()
    }
}

fun Activity.showToastOnUi(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    // Off the main thread, the toast is posted with runOnUiThread, so the finishing check runs
    // when the post executes.
    if (ThreadUtils.isMainThread()) showToast(resId, duration)
    else runOnUiThread { showToast(resId, duration) }
}

fun Activity.showToastOnUi(text: String, duration: Int = Toast.LENGTH_SHORT) {
    if (ThreadUtils.isMainThread()) showToast(text, duration)
    else runOnUiThread { showToast(text, duration) }
}

/** Toasts for callers that hold a Context, Java callers included. */
object ToastUtils {

    @JvmStatic
    fun showToast(context: Context, @StringRes resId: Int) = showToast(context, context.getString(resId))

    @JvmStatic
    fun showToast(context: Context, text: String) {
        // Only an Activity context gets the finishing and destroyed check; any other Context shows
        // the toast directly.
        if (context is Activity) context.showToast(text, Toast.LENGTH_SHORT)
        else Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    @JvmOverloads
    fun showToastOnUiRes(activity: Activity, @StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) =
        activity.showToastOnUi(resId, duration)
}
