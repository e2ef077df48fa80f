package com.ua.selvirex.wearcamera

import androidx.appcompat.widget.Toolbar

/** A phone screen whose toolbar shows its title, with or without the up button. */
open class ToolbarActivity : BaseActivity() {

    fun setupToolbar(toolbar: Toolbar?, showHomeButton: Boolean, title: String?) =
        configureToolbar(toolbar, showHomeButton, showHomeButton, title)
}
