package com.altatix.html

/** A page that passed the check; `timeline` when it steps through explainer.timeline. */
data class HtmlPage(val title: String, val html: String, val summary: String, val timeline: Boolean)
