/*
 * Holds an immutable snapshot of the translation screen's texts, languages, engine status, flags
 * and history, with defaults for the state before any input or engine result arrives.
 */
package com.meldator.anantrans

/**
 * The default target is the first supported language with code "zh"; if there is none, first
 * throws NoSuchElementException whenever that default is used.
 */
data class TranslationUiState(
    val sourceText: String = "",
    val translatedText: String = "",
    val sourceLanguage: TranslationLanguage = TranslationLanguage.auto,
    val targetLanguage: TranslationLanguage = TranslationLanguage.supported.first { it.code == "zh" },
    val engineStatus: EngineStatus = EngineStatus.STARTING,
    val engineBackend: String = "Detecting hardware",
    val engineDetail: String = "Loading local Hy-MT2 model",
    val isTranslating: Boolean = false,
    val autoTranslate: Boolean = true,
    val useContext: Boolean = false,
    val historyEnabled: Boolean = false,
    val history: List<TranslationRecord> = emptyList(),
    val errorMessage: String? = null,
)
