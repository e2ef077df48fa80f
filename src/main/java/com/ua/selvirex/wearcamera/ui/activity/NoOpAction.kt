/*
 * Callback that does nothing, for places needing an action without reaction.
 */
package com.ua.selvirex.wearcamera.ui.activity

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
