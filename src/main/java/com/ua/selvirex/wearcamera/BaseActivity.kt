/*
 * Gives activities one call that installs a toolbar as the support action bar and sets its up
 * arrow, home icon and title display.
 */
package com.ua.selvirex.wearcamera

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

open class BaseActivity : AppCompatActivity() {

    fun configureToolbar(
        toolbar: Toolbar?,
        homeAsUp: Boolean, showHome: Boolean, title: String?
    ) {
        delegate.setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(homeAsUp)
            it.setDisplayShowHomeEnabled(showHome)
            // The title is shown only when a non-empty one is given; a null or empty title hides
            // it and leaves the stored title unchanged.
            it.setDisplayShowTitleEnabled(!title.isNullOrEmpty())
            if (!title.isNullOrEmpty()) {
                it.title = title
            }
        }
    }

    /**
     * The defaults hide the up arrow, make the home icon follow it, and pass no title, so
     * setupToolbar(toolbar) gives a bare bar.
     */
    fun setupToolbar(
        toolbar: Toolbar?, showHomeButton: Boolean = false,
        showHome: Boolean = showHomeButton, title: String? = null
    ) = configureToolbar(toolbar, showHomeButton, showHome, title)
}
