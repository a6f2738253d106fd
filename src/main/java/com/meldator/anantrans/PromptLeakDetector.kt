/*
 * Flags output as a leaked prompt when, after lowercasing and keeping only letters and digits, it
 * holds English or Chinese instruction phrasing that the source lacks.
 */
package com.meldator.anantrans

object PromptLeakDetector {
    fun looksLikePromptLeak(result: String, sourceText: String): Boolean {
        val normalizedResult = normalize(result)
        if (normalizedResult.isEmpty()) return false

        val normalizedSource = normalize(sourceText)
        // A source that itself reads like an instruction may be translated into similar text, so
        // nothing is flagged.
        if (looksLikeInstruction(normalizedSource)) return false

        return looksLikeInstruction(normalizedResult)
    }

    private fun looksLikeInstruction(text: String): Boolean {
        // Phrases carry no spaces because normalize strips them.
        val englishInstruction = (
            text.contains("onlyoutputthetranslatedresult") ||
            text.contains("returnonlythetranslation") ||
            text.contains("withoutadditionalexplanation")
        ) && text.contains("translat")

        val chineseInstruction = text.contains("翻译") &&
            (
                text.contains("仅输出") ||
                text.contains("只输出") ||
                text.contains("不得添加") ||
                text.contains("不要解释")
            )

        return englishInstruction || chineseInstruction
    }

    private fun normalize(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value.lowercase()) {
            if (c.isLetterOrDigit()) sb.append(c)
        }
        return sb.toString()
    }
}
