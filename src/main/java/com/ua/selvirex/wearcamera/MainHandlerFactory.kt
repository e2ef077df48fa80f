/*
 * Builds Handlers and keeps a dispatcher on the main looper in main, which is null if building it
 * throws. Async handlers come from reflection: Handler.createAsync on API 28 and up. Below that
 * they come from the three-argument constructor, and a plain Handler is used if that constructor
 * is absent.
 */
package com.ua.selvirex.wearcamera

import android.os.Build
import android.os.Handler
import android.os.Looper

object MainHandlerFactory {
  val main: AbstractTaskScope? = runCatching {
    HandlerDispatcher(createHandler(Looper.getMainLooper(), true), null, false)
  }.getOrNull()

  fun createHandler(looper: Looper, async: Boolean) = if (async) {
    when {
      Build.VERSION.SDK_INT >= 28 -> {
        Handler::class.java
          .getDeclaredMethod("createAsync", Looper::class.java)
          .invoke(null, looper) as Handler
      }
      else -> {
        try {
          Handler::class.java.getDeclaredConstructor(
            Looper::class.java, Handler.Callback::class.java, Boolean::class.java
          ).newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
          // Constructor absent, fall back to the non-async one.
          Handler(looper)
        }
      }
    }
  } else {
    Handler(looper)
  }
}
