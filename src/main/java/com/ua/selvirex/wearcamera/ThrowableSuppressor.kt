package com.ua.selvirex.wearcamera

/** Attaches suppressed exceptions to [Throwable.suppressedExceptions]. */
open class ThrowableSuppressor : SuppressStrategy() {
  /**
   * Only attaches suppressed to purge. Nothing is thrown here.
   */
  override fun suppress(purge: Throwable, suppressed: Throwable) {
    purge.addSuppressed(suppressed)
  }
}
