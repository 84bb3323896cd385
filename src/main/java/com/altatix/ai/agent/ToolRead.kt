package com.altatix.ai.agent

/** What a loop tells its caller after each tool call: the title of what came back, or why it did not run. */
data class ToolRead(val name: String, val title: String, val result: String)
