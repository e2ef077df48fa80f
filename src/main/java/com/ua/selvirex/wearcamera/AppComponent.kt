/*
 * Dagger component that exposes one accessor for each shared object that AppContextModule
 * provides. Because the component and the providers are both @Singleton, each accessor returns the
 * same instance for the component's lifetime.
 */
package com.ua.selvirex.wearcamera

import com.google.gson.Gson
import dagger.Component
import javax.inject.Singleton

/** The app's one object graph; App builds it and every caller reads its objects from App.appComponent. */
@Singleton
@Component(modules = [AppContextModule::class])
interface AppComponent {
    fun gson(): Gson
    fun storageManager(): SafFileManager
    fun endlessTimer(): CountdownTimer
    fun bitmapProcessor(): BitmapProcessor
    fun preferenceManager(): AppPreferences
    fun cameraController(): CameraController
    fun photoSizeHelper(): PhotoSizeHelper
    fun opsManager(): OpsManager
    fun wearManager(): WearManager
    fun lensManager(): LensManager
    fun videoQualityHelper(): VideoQualityHelper
    fun muteSoundHelper(): MuteSoundHelper
    /**
     * The settings binding reads this accessor for its storage and location permission requests.
     */
    fun permissionManager(): PermissionManager
    fun bluetoothManager(): BluetoothManager
    fun galleryManager(): GalleryManager
}
