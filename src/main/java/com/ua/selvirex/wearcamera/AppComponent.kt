package com.ua.selvirex.wearcamera

import com.google.gson.Gson
import dagger.Component
import javax.inject.Singleton

/** The app's one object graph; App builds it and every caller reads its objects from App.appComponent. */
@Singleton
@Component(modules = [AppContextModule::class])
interface AppComponent {
    fun gson(): Gson
    // provisions: one line each, name(): Type
}
