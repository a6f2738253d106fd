/*
 * Pins down the prompt text, the prompt-leak check and the language lookup; none of these tests
 * start the engine or touch storage.
 */
package com.meldator.anantrans

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The prompt the engine is given, the check on what it answers, and the language lookup.
 */
class RulesTest {
    private val chinese = TranslationLanguage.byCode("zh")!!

    @Test fun promptNamesTheTargetAndCarriesContextOnlyWhenGiven() {
        val plain = "Translate the following segment into Chinese, without additional explanation:\n\ngood morning"
        // The source is trimmed, and a blank background adds nothing.
        assertEquals(plain, HyMtPromptBuilder.build("  good morning \n", chinese))
        assertEquals(plain, HyMtPromptBuilder.build("good morning", chinese, background = "  "))
        // A background is trimmed and placed under its header, followed by a blank line and the
        // plain prompt.
        assertEquals(
            "[Background Information]\nhi\n你好\n\n$plain",
            HyMtPromptBuilder.build("good morning", chinese, background = " hi\n你好 "),
        )
    }

    @Test fun promptRefusesAutoTargetAndBlankText() {
        assertThrows(IllegalArgumentException::class.java) { HyMtPromptBuilder.build("hi", TranslationLanguage.auto) }
        assertThrows(IllegalArgumentException::class.java) { HyMtPromptBuilder.build(" \n", chinese) }
    }

    @Test fun echoedInstructionIsALeakUnlessTheSourceAsksTheSame() {
        val english = "Translate the following segment into Chinese, without additional explanation:"
        // An answer counts as a leak when it repeats the instruction, in English or Chinese,
        // unless the source itself says the same; ordinary translations and punctuation-only
        // answers pass.
        assertTrue(PromptLeakDetector.looksLikePromptLeak(english, "good morning"))
        assertTrue(PromptLeakDetector.looksLikePromptLeak("请将以下文本翻译成英语，只输出译文", "早上好"))
        assertFalse(PromptLeakDetector.looksLikePromptLeak(english, english))
        assertFalse(PromptLeakDetector.looksLikePromptLeak("早上好", "good morning"))
        assertFalse(PromptLeakDetector.looksLikePromptLeak("…!?", "good morning"))
    }

    @Test fun byCodeMatchesExactCodesAndAuto() {
        assertSame(TranslationLanguage.auto, TranslationLanguage.byCode("auto"))
        assertEquals("繁體中文", TranslationLanguage.byCode("zh-Hant")?.displayName)
        // Lookup is case-sensitive, and auto is found by its code while staying out of the
        // supported list.
        assertNull(TranslationLanguage.byCode("zh-hant"))
        assertNull(TranslationLanguage.byCode("xx"))
        assertFalse(TranslationLanguage.auto in TranslationLanguage.supported)
    }
}
