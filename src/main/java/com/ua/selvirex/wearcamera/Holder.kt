/*
 * Declares an empty singleton object with no members.
 */
package com.ua.selvirex.wearcamera

object Holder
