/*
 * Open BaseFragment subclass with no members; ExtendedBaseTwo builds on it.
 */
package com.ua.selvirex.wearcamera

open class BaseCameraHelper : BaseFragment()
