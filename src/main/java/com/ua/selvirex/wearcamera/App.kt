/*
 * Sets up the application at start: builds the Dagger component into the shared appComponent, then
 * registers an AppLogger error handler whose isLoggable returns false for every level and tag.
 */
package com.ua.selvirex.wearcamera

import android.app.Application
import android.util.Log

class App : Application() {

	override fun onCreate() {
		super.onCreate()
		appComponent = DaggerAppComponent.builder()
			.appContextModule(AppContextModule(this))
			.build()

		val config =
			AppConfig.AppConfigBuilder()
				.setMinLogLevel(Log.INFO)
				.setDefaultTag("WEAR_CAMERA")
				.build()
		AppLogger.addErrorHandler(ErrorFilterCallback(config))
	}

	class ErrorFilterCallback(config: AppConfig) : BaseErrorHandler(config) {

		// Lets no log entry through
		override fun isLoggable(errorLevel: Int, tag: String): Boolean {
			return false
		}
	}

	companion object {
		/**
		 * Assigned only in onCreate; reading it before then throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var appComponent: AppComponent
	}
}
