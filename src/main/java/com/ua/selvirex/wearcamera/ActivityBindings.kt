package com.ua.selvirex.wearcamera

import android.app.Activity
import android.view.LayoutInflater
import androidx.databinding.ViewDataBinding

/** Inflates an activity's binding through the binding class's static inflate and sets its root as the content view. */
object ActivityBindings {

    inline fun <reified T : ViewDataBinding> bind(activity: Activity): T {
        val binding = T::class.java.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, activity.layoutInflater) as T
        activity.setContentView(binding.root)
        return binding
    }
}
