/*
 * Builds intents for sharing, editing, store and web pages, and e-mail; each method only returns
 * the intent and leaves starting it to the caller.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Intents the gallery starts: share, edit, store and web links, e-mail. */
object IntentUtils {

    /** A chooser for ACTION_SEND: the file at [uri] if given, else the text. */
    fun createShareIntent(context: Context, title: String, text: String, uri: Uri?, isVideo: Boolean): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        if (uri != null) {
            intent.type = if (isVideo) "video/*" else "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
        }
        // An empty title adds no subject and gives the chooser a null title. Empty text adds no
        // EXTRA_TEXT.
        if (title.isNotEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title)
        if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
        return Intent.createChooser(intent, title.ifEmpty { null })
    }

    /**
     * It grants both read and write access to the uri, so the chosen editor can save back into it.
     */
    fun createEditIntent(context: Context, uri: Uri, isVideo: Boolean): Intent =
        Intent(Intent.ACTION_EDIT)
            .setDataAndType(uri, if (isVideo) "video/*" else "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    fun marketLink(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    fun rateLink(packageName: String) = marketLink("market://details?id=$packageName")

    fun webLink(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * ACTION_SENDTO with a mailto uri is offered to apps that handle mailto, with the address,
     * subject and body already filled in.
     */
    fun createEmailIntent(email: String, subject: String, body: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
}
