/*
 * Exercises LlamaServer directly, then the controller's handling of long, blank and auto-target
 * input. Every server and controller a test opens goes into closing, so tearDown shuts them all
 * down even after a failed assertion. Controllers are polled until they reach the wanted state,
 * because translation runs off the test thread.
 */
package com.meldator.anantrans

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * LlamaServer through the llama-server stand-in, and the controller's rules around it.
 */
class EngineTest {
    private val prompt = HyMtPromptBuilder.build("good morning to you", TranslationLanguage.byCode("zh")!!)
    private val closing = mutableListOf<AutoCloseable>()

    @Before fun setUp() = resetStorage()

    @After fun tearDown() = closing.forEach { it.close() }

    /**
     * Polls every 50 ms for up to 30 seconds; the failure message includes the last state seen.
     */
    private fun awaitState(controller: TranslationController, done: (TranslationUiState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done(controller.state.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${controller.state.value}" }
            Thread.sleep(50)
        }
    }

    private fun readyController() = TranslationController().also {
        closing += it
        awaitState(it) { state -> state.engineStatus == EngineStatus.READY }
    }

    @Test fun serverStartsAndStreamsTheTranslationInPieces() = runBlocking {
        val server = LlamaServer().also { closing += it }
        assertEquals(EngineInfo("CPU · x86-64", "Compatible CPU fallback"), server.start())
        val pieces = mutableListOf<String>()
        // Collecting each piece lets the test check that the answer arrived in more than one piece
        // and that the pieces join to the returned text.
        val translation = server.translate(prompt, maxTokens = 96) { pieces += it }
        assertEquals("[Chinese] good morning to you", translation)
        assertTrue(pieces.size > 1)
        assertEquals(translation, pieces.joinToString(""))
        // A limit of two tokens cuts the answer short.
        assertEquals("[Chinese] good ", server.translate(prompt, maxTokens = 2) {})
        val stopped = mutableListOf<String>()
        // Stopping from inside the first callback must prevent any further piece; runCatching
        // absorbs whatever translate does when generation is stopped.
        runCatching { server.translate(prompt, maxTokens = 96) { stopped += it; server.stopGeneration() } }
        assertEquals(1, stopped.size)
    }

    @Test fun longTextWaitsForTranslateNow() {
        val controller = readyController()
        // The test expects 1,001 characters not to translate on their own; the 1.5 s pause gives
        // an automatic translation time to show up had one started.
        val text = "x".repeat(1_001)
        controller.onSourceTextChanged(text)
        Thread.sleep(1_500)
        assertEquals("", controller.state.value.translatedText)
        controller.translateNow()
        awaitState(controller) { it.history.isNotEmpty() }
        assertEquals("[Chinese] $text", controller.state.value.translatedText)
    }

    @Test fun blankTextClearsTheTranslationAndAutoIsNoTarget() {
        val controller = readyController()
        controller.onSourceTextChanged("hello")
        awaitState(controller) { it.history.isNotEmpty() }
        // Choosing auto as the target is ignored, which leaves zh; a blank source then clears the
        // translation at once, with no wait.
        controller.chooseTargetLanguage(TranslationLanguage.auto)
        assertEquals("zh", controller.state.value.targetLanguage.code)
        controller.onSourceTextChanged(" ")
        assertEquals("", controller.state.value.translatedText)
    }
}
