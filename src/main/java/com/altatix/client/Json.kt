/*
 * Holds one shared Jackson mapper that every JSON read and write here uses.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

object Json {
    // The Kotlin module lets a data class such as ExplainRequest read with its defaults.
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
}
