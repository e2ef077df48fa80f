/*
 * Exposes a single read-only value of type T to callers.
 */
package com.ua.selvirex.wearcamera

interface ValueHolder<T> {

    public val value: T

}
