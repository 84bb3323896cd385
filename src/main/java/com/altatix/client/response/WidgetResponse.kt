package com.altatix.client.response

/** A widget for the chat to show; a later one with the same key replaces it. */
data class WidgetResponse(
    val key: String,
    val route: String,
    val title: String,
    val payload: Map<String, Any?>,
)
