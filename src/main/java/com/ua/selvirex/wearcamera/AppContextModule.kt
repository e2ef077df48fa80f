/*
 * Dagger module built around one Context. provideContext returns that stored context. Every other
 * provider is @Singleton, so each object is built once per component. Dagger fills the provider
 * parameters itself, so the single AppPreferences is created first and then shared by the storage,
 * camera, photo-size and video-quality objects that take it.
 */
package com.ua.selvirex.wearcamera

import android.content.Context
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/** Hands out one shared instance of each object the app reads from AppComponent. */
@Module
class AppContextModule(private val context: Context) {

    @Provides
    fun provideContext(): Context = context

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    @Provides @Singleton fun provideStorageManager(context: Context, prefs: AppPreferences): SafFileManager = SafFileManager(context, prefs)
    @Provides @Singleton fun provideEndlessTimer(context: Context): CountdownTimer = CountdownTimer(context)
    @Provides @Singleton fun provideBitmapProcessor(): BitmapProcessor = BitmapProcessor()
    /**
     * No return type is written, so Kotlin infers AppPreferences. That inferred type is the key
     * Dagger matches against the other providers' prefs parameters.
     */
    @Provides @Singleton fun providePreferenceManager(context: Context) = AppPreferences(context)
    @Provides @Singleton fun provideCameraController(context: Context, prefs: AppPreferences) = CameraController(context, prefs)
    @Provides @Singleton fun providePhotoSizeHelper(context: Context, prefs: AppPreferences) = PhotoSizeHelper(context, prefs)
    @Provides @Singleton fun provideOpsManager(context: Context) = OpsManager(context)
    @Provides @Singleton fun provideWearManager(context: Context) = WearManager(context)
    @Provides @Singleton fun provideLensManager(context: Context) = LensManager(context)
    @Provides @Singleton fun provideVideoQualityHelper(prefs: AppPreferences) = VideoQualityHelper(prefs)
    @Provides @Singleton fun provideMuteSoundHelper() = MuteSoundHelper()
    @Provides @Singleton fun providePermissionManager(context: Context) = PermissionManager(context)
    @Provides @Singleton fun provideBluetoothManager() = BluetoothManager()
    @Provides @Singleton fun provideGalleryManager() = GalleryManager()
}
