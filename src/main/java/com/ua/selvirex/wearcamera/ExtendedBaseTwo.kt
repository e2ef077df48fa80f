/*
 * Open BaseCameraHelper subclass that adds nothing to that empty fragment base.
 */
package com.ua.selvirex.wearcamera

open class ExtendedBaseTwo : BaseCameraHelper()
