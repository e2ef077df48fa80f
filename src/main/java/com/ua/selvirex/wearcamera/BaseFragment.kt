/*
 * Open base type that adds nothing to ToolbarActivity and inherits all its behavior.
 */
package com.ua.selvirex.wearcamera

open class BaseFragment : ToolbarActivity() {
}
