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

    // providers: one @Provides @Singleton function each
}
