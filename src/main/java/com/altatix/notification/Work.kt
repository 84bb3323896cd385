package com.altatix.notification

/** What a task is doing, as its listeners show it. */
data class Work(val kind: String, val title: String)
