package com.altatix.chatagent.maker

/** The texts that a maker's loop sends to the model. */
data class MakerWording(
    val name: String,
    val unavailable: String,
    val lastRound: String,
    val answerOnly: String,
    val truncated: String,
)
