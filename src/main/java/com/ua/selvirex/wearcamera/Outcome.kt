package com.ua.selvirex.wearcamera

/** The result of a call that can fail; createFailure wraps the exception of a failed one. */
sealed class Outcome {
    class Failure(val exception: Throwable) : Outcome()
}
