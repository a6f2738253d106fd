/*
 * Holds one stored translation: source text, result, both language codes and creation time,
 * serializable through kotlinx.
 */
package com.meldator.anantrans

import kotlinx.serialization.Serializable

@Serializable
data class TranslationRecord(
    val source: String,
    val translation: String,
    val sourceLanguage: String,
    val targetLanguage: String,
    val createdAt: Long,
)
