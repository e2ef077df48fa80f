/*
 * A single-method functional interface that takes no arguments and returns an R.
 */
package com.ua.selvirex.wearcamera

fun interface Function0<out R> {
    fun invoke(): R
}
