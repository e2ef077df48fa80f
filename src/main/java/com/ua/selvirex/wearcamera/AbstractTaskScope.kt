/*
 * Sealed MainDispatcher subtype with no members; MainHandlerFactory.main is typed as it.
 */
package com.ua.selvirex.wearcamera

sealed class AbstractTaskScope : MainDispatcher()
