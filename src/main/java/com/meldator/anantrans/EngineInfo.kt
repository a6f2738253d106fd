/*
 * Immutable value pairing a backend name with a free-form detail string.
 */
package com.meldator.anantrans

data class EngineInfo(
    val backend: String,
    val detail: String,
)
