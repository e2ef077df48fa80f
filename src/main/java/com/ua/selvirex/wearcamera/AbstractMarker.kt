/*
 * Declares an empty abstract class with no members, usable only through subclasses.
 */
package com.ua.selvirex.wearcamera

abstract class AbstractMarker
