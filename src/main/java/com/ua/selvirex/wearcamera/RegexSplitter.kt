/*
 * Splits text around matches of a compiled regex. A limit of 0 means no cap, and a positive limit
 * caps the number of pieces, with the last piece holding the rest of the input. Trailing empty
 * pieces are kept.
 */
package com.ua.selvirex.wearcamera

import java.io.Serializable
import java.util.ArrayList
import java.util.regex.Pattern

class RegexSplitter(pattern: String) : Serializable {

    val nativePattern : Pattern = Pattern.compile(pattern)

    fun split(input: CharSequence,
              limit: Int
    ): List<String> {
        require(limit >= 0) { "Limit must be non-negative, but was $limit" }
        val matcher = nativePattern.matcher(input)
        if (limit == 1 || !matcher.find())
            return listOf(input.toString())

        val result = ArrayList<String>(if (limit > 0) limit.coerceAtMost(10) else 10)
        var lastStart = 0
        // With limit 3 on "a,b,c,d" split by ",", limited is 2: the loop stops after "a" and "b",
        // then the tail "c,d" is added. For limit 0, limited is -1, so the loop runs to the last
        // match.
        val limited = limit - 1
        do {
            result.add(input.subSequence(lastStart, matcher.start()).toString())
            lastStart = matcher.end()
        } while (!(limited >= 0 && result.size == limited) && matcher.find())

        result.add(input.subSequence(lastStart, input.length).toString())
        return result
    }

    override fun toString(): String = nativePattern.toString()
}
