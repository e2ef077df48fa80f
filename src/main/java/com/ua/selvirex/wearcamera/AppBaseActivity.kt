package com.ua.selvirex.wearcamera

/** Base of the onboarding screen. */
open class AppBaseActivity : BaseActivity()
