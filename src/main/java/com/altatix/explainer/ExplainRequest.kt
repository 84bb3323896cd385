/*
 * Carries an explain call's inputs; only goal is required, the rest default to empty or null.
 */
package com.altatix.explainer

data class ExplainRequest(
    val goal: String,
    val context: String = "",
    val model: String? = null,
    val thinking: String? = null,
    val current: String? = null,
    val conversation: List<String> = emptyList(),
)
