package com.ua.selvirex.wearcamera

import androidx.appcompat.app.AppCompatActivity

/** The AppCompat base of the phone screens. */
open class BaseLaunchActivity : AppCompatActivity()
