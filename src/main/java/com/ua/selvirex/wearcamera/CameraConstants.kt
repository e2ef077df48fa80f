/*
 * Declares an empty class with no members.
 */
package com.ua.selvirex.wearcamera

class CameraConstants
