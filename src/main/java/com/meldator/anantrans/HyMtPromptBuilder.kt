/*
 * Builds a translation prompt: an optional trimmed background block, an instruction naming the
 * target's English name, a blank line, then the trimmed source text.
 */
package com.meldator.anantrans

object HyMtPromptBuilder {
    fun build(
        sourceText: String,
        target: TranslationLanguage,
        background: String? = null,
    ): String {
        // Throws IllegalArgumentException for an auto target or a blank source.
        require(target != TranslationLanguage.auto)
        val source = sourceText.trim()
        require(source.isNotEmpty())

        val sb = StringBuilder()
        if (!background.isNullOrBlank()) {
            sb.appendLine("[Background Information]")
            sb.appendLine(background.trim())
            sb.appendLine()
        }
        sb.appendLine("Translate the following segment into ${target.englishName}, without additional explanation:")
        sb.appendLine()
        sb.append(source)
        return sb.toString()
    }
}
