/*
 * Open CollectionUtils subclass that adds no members of its own.
 */
package com.ua.selvirex.wearcamera

open class ExtendedBase : CollectionUtils()
