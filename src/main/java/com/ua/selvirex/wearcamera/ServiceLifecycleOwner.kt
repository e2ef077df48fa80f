package com.ua.selvirex.wearcamera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher

/**
 * The lifecycle of CameraService, for the objects it creates: the service reports its onCreate,
 * onStart and onDestroy here.
 */
class ServiceLifecycleOwner : LifecycleOwner {

    private val dispatcher = ServiceLifecycleDispatcher(this)

    override val lifecycle: Lifecycle
        get() = dispatcher.lifecycle

    fun onCreate() = dispatcher.onServicePreSuperOnCreate()

    fun onStart() = dispatcher.onServicePreSuperOnStart()

    fun onDestroy() = dispatcher.onServicePreSuperOnDestroy()
}
