/*
 * Drives the main screen end to end. Each test resets stored settings and history, builds a real
 * TranslationController, renders App in the app theme, then types, clicks and waits on visible
 * text. The engine is found through the compose.application.resources.dir property; one test
 * points it elsewhere, so tearDown restores it before closing the controller.
 */
package com.meldator.anantrans

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.prefs.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/**
 * Forgets the settings and history that an earlier test left (both live under target/, see pom.xml).
 */
internal fun resetStorage() {
    // clear removes only the keys stored in this node; the history file is deleted outright, and
    // when no file exists delete just returns false.
    Preferences.userRoot().node("com/meldator/anantrans").clear()
    File(System.getProperty("user.home"), "AnanTrans/history.json").delete()
}

/**
 * The main screen and its overlays, through the real controller and the llama-server stand-in.
 */
class AppTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var controller: TranslationController
    /**
     * Read once when the test instance is built, so tearDown can restore the value a test
     * overwrote.
     */
    private val engineDir = System.getProperty("compose.application.resources.dir")

    @Before fun setUp() = resetStorage()

    @After fun tearDown() {
        System.setProperty("compose.application.resources.dir", engineDir)
        controller.close()
    }

    /**
     * ready = false skips the wait, for tests in which the engine is never expected to reach
     * READY.
     */
    private fun show(ready: Boolean = true) {
        controller = TranslationController()
        rule.setContent { MaterialTheme(colorScheme = AnanColors, typography = AnanTypography) { App(controller) } }
        if (ready) waitFor("READY · CPU")
    }

    /**
     * substring = true matches text inside longer strings such as the status line.
     * fetchSemanticsNodes returns an empty list instead of failing while nothing matches yet.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Auto-translate is on after the reset, so typing alone starts the translation; the second
     * wait sees the history row label, proving the record was saved with the source code auto.
     */
    @Test fun typedTextStreamsItsTranslationIntoTheHistory() {
        show()
        type("good morning")
        waitFor("[Chinese] good morning")
        waitFor("自动检测 → 中文")
        val record = controller.state.value.history.single()
        assertEquals(listOf("good morning", "auto", "zh"), listOf(record.source, record.sourceLanguage, record.targetLanguage))
    }

    @Test fun translateNowAndStop() {
        show()
        controller.setAutoTranslate(false)
        // Sixty words give a translation long enough to stop while it is still streaming.
        val words = (1..60).joinToString(" ") { "word$it" }
        type(words)
        rule.onNodeWithText("翻译").performClick()
        waitFor("[Chinese] word1")
        rule.onNodeWithText("停止").performClick()
        rule.waitForIdle()
        // The pause lets any pieces already in flight arrive before the test checks that the
        // stopped text stayed shorter than the full answer and that nothing reached the history.
        Thread.sleep(3_000)
        val state = controller.state.value
        assertFalse(state.isTranslating)
        assertTrue(state.translatedText.length < "[Chinese] $words".length)
        assertTrue(state.history.isEmpty())
        rule.onNodeWithText("翻译").assertExists()
    }

    @Test fun swapTurnsTheTranslationIntoTheSource() {
        show()
        type("hello")
        waitFor("[Chinese] hello")
        rule.onNodeWithContentDescription("交换语言").performClick()
        // After the swap the old translation is the source and is translated to English, which
        // gives the doubled prefix.
        waitFor("[English] [Chinese] hello")
        rule.onNodeWithText("中文").assertExists()
        rule.onNodeWithText("English").assertExists()
        assertEquals("[Chinese] hello", controller.state.value.sourceText)
    }

    @Test fun clearEmptiesTextAndTranslation() {
        show()
        type("hello")
        waitFor("[Chinese] hello")
        rule.onNodeWithContentDescription("清空").performClick()
        rule.waitForIdle()
        assertEquals("" to "", controller.state.value.let { it.sourceText to it.translatedText })
    }

    @Test fun copyThenPasteCarriesTheTranslation() {
        show()
        type("hello")
        waitFor("[Chinese] hello")
        rule.onNodeWithContentDescription("复制译文").performClick()
        rule.onNodeWithContentDescription("清空").performClick()
        rule.onNodeWithText("Paste").performClick()
        waitFor("[Chinese] [Chinese] hello")
        assertEquals("[Chinese] hello", controller.state.value.sourceText)
    }

    @Test fun missingEngineShowsErrorAndRetryRestartsIt() {
        // A folder that does not exist leaves the controller no engine to start, so the status
        // ends in ERROR; restoring the property before Retry lets the restart succeed.
        System.setProperty("compose.application.resources.dir", File("target/no-engine").absolutePath)
        show(ready = false)
        waitFor("找不到 Windows 推理引擎")
        assertEquals(EngineStatus.ERROR, controller.state.value.engineStatus)
        System.setProperty("compose.application.resources.dir", engineDir)
        rule.onNodeWithText("Retry").performClick()
        waitFor("READY · CPU")
    }

    @Test fun retryTranslatesAgainWhileTheEngineIsUp() {
        show()
        // Killing the engine processes directly leaves the controller's status at READY. The next
        // request therefore fails, and Retry, seeing no ERROR status, only repeats the
        // translation.
        ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains("llama-server") }
            .forEach { it.destroy() }
        Thread.sleep(1_000)
        type("hello")
        waitFor("离线翻译引擎尚未启动")
        rule.onNodeWithText("Retry").performClick()
        rule.waitForIdle()
        Thread.sleep(1_000)
        // Retry asked for the translation again rather than restarting the engine.
        assertEquals(EngineStatus.READY, controller.state.value.engineStatus)
        rule.onNodeWithText("离线翻译引擎尚未启动").assertExists()
    }

    @Test fun sourcePickerMarksTheCurrentLanguageAndChoosesAnother() {
        show()
        // In the picker, auto is checked and shows its description; picking Français closes the
        // overlay, so the 源语言 title disappears.
        rule.onNodeWithText("自动检测").performClick()
        rule.onNodeWithText("✓ 自动检测").assertExists()
        rule.onNodeWithText("自动识别输入语言").assertExists()
        rule.onNodeWithText("Français").performClick()
        rule.onNodeWithText("源语言").assertDoesNotExist()
        type("bonjour")
        waitFor("Français → 中文")
        assertEquals("fr", controller.state.value.history.single().sourceLanguage)
    }

    @Test fun targetPickerOffersNoAutoAndChoosesTheTarget() {
        show()
        rule.onNodeWithText("中文").performClick()
        rule.onNodeWithText("目标语言").assertExists()
        rule.onNodeWithText("自动识别输入语言").assertDoesNotExist()
        rule.onNodeWithText("Deutsch").performClick()
        type("hello")
        waitFor("[German] hello")
    }

    @Test fun settingsSwitchesAreKeptAndHistoryClears() {
        show()
        type("hello")
        waitFor("[Chinese] hello")
        rule.onNodeWithContentDescription("设置").performClick()
        // The settings overlay holds exactly three switches, in the order auto-translate, context,
        // history. After the reset they read true, false, true, so one click each gives the false,
        // true, false asserted below.
        val switches = rule.onAllNodes(isToggleable())
        (0..2).forEach { switches[it].performClick() }
        rule.onNodeWithText("清空历史").performClick()
        rule.waitForIdle()
        // A fresh HistoryStore reads what the controller persisted, so this checks the stored
        // values rather than the screen.
        val store = HistoryStore()
        assertEquals(listOf(false, true, false), listOf(store.autoTranslate, store.useContext, store.enabled))
        assertTrue(controller.state.value.history.isEmpty() && store.load().isEmpty())
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithText("设置").assertDoesNotExist()
    }

    @Test fun agreementAndLicencesOpenFromSettingsAndClose() {
        show()
        // Closing either page returns to the main screen, so settings must be opened again on each
        // pass.
        for ((button, text) in listOf("用户协议" to "%APPDATA%\\AnanTrans", "开源许可" to "llama.cpp — MIT")) {
            rule.onNodeWithContentDescription("设置").performClick()
            rule.onNodeWithText(button).performClick()
            waitFor(text)
            rule.onNodeWithText("关闭").performClick()
            rule.onNodeWithText(text, substring = true).assertDoesNotExist()
        }
    }
}
