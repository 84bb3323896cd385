package com.altatix.explainer

import com.altatix.html.HtmlPage
import com.altatix.html.PageSeen

/** A page from an explain call, with its summary and any problems found. */
data class ExplainResult(
    val page: HtmlPage?,
    val seen: PageSeen? = null,
    val summary: String = "",
    val problems: List<String> = emptyList(),
)
