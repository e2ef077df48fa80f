package com.ua.selvirex.wearcamera

import java.util.Scanner

/** The next token as an Int, or the default when there is none or it is no number. */
fun Scanner.readIntOrDefault(default: Int): Int = if (hasNextInt()) nextInt() else default
