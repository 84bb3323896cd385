/*
 * Pulls the first balanced JSON object out of a model's text by counting braces, skipping quoted
 * strings and escapes.
 */
package com.altatix.ai

object ModelJson {
    /**
     * The first whole JSON object in a model's answer, which may wrap it in prose or a ``` fence.
     * Braces inside strings don't count; an opening brace that never closes is passed over.
     */
    fun findObject(raw: String): String? {
        var start = raw.indexOf('{')
        while (start >= 0) {
            var depth = 0
            var inString = false
            var escaped = false
            for (i in start until raw.length) {
                val c = raw[i]
                when {
                    escaped -> escaped = false
                    inString -> if (c == '\\') escaped = true else if (c == '"') inString = false
                    c == '"' -> inString = true
                    c == '{' -> depth++
                    c == '}' -> if (--depth == 0) return raw.substring(start, i + 1)
                }
            }
            // An unclosed object moves the search on to the next brace. In "{ x {\"a\":1}", the
            // first attempt ends at depth 1, so the result is {"a":1}.
            start = raw.indexOf('{', start + 1)
        }
        return null
    }
}
