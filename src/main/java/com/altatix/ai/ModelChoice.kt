package com.altatix.ai

/** A model and/or thinking level asked for one call; null keeps the client's own. */
data class ModelChoice(val model: String?, val thinking: String?)
