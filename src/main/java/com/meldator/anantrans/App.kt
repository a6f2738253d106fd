/*
 * Draws the whole translator screen from one TranslationController. Every value shown comes from
 * the controller's state flow, and every user action calls a controller method, so the screen
 * itself remembers only which overlay is open. When an overlay is set, a full-size surface drawn
 * later in the same Box covers the main column. Language lists, settings and the two text pages
 * all close by setting the overlay back to null.
 */
package com.meldator.anantrans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The main screen: engine state, language bar, source text, the streamed translation, errors and
 * history, with the overlay that is open drawn above it.
 */
@Composable
internal fun App(controller: TranslationController) {
    // collectAsState recomposes the screen whenever the controller publishes a new state, so
    // nothing here caches controller values.
    val state by controller.state.collectAsState()
    // The overlay choice lives only in this composable, not in the controller; null means only the
    // main screen is visible.
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    val clipboard = LocalClipboardManager.current

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("AnanTrans", style = MaterialTheme.typography.titleLarge)
                // Joins status, backend and detail with middle dots; tests wait for the "READY ·
                // CPU" prefix of this line to know the engine is up.
                Text(
                    "${state.engineStatus} · ${state.engineBackend} · ${state.engineDetail}",
                    Modifier.weight(1f).padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                IconButton(onClick = { overlay = Overlay.SETTINGS }, content = MainComposables.settingsIcon)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { overlay = Overlay.LANG_SOURCE }) { Text(state.sourceLanguage.displayName) }
                // The controller does the swap; the tests show that the current translation then
                // becomes the new source text.
                IconButton(onClick = controller::swapLanguages, content = MainComposables.swapLanguagesIcon)
                TextButton(onClick = { overlay = Overlay.LANG_TARGET }) { Text(state.targetLanguage.displayName) }
            }
            // Every keystroke goes straight to onSourceTextChanged, which decides whether to
            // translate automatically; the field keeps no text of its own.
            OutlinedTextField(
                value = state.sourceText,
                onValueChange = controller::onSourceTextChanged,
                modifier = Modifier.fillMaxWidth().height(140.dp),
                placeholder = { Text("输入要翻译的文本") },
                trailingIcon = { IconButton(onClick = controller::clearText, content = MainComposables.clearTextIcon) },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Paste goes through the same path as typing, so auto-translate still applies.
                // When the clipboard holds no text, getText returns null and nothing happens.
                TextButton(
                    onClick = { clipboard.getText()?.let { controller.onSourceTextChanged(it.text) } },
                    content = MainComposables.pasteLabel,
                )
                Spacer(Modifier.weight(1f))
                // One button serves both actions: the handler and the label are chosen from
                // isTranslating on each recomposition, so it reads 停止 while streaming and 翻译
                // otherwise.
                Button(onClick = if (state.isTranslating) controller::stopTranslation else controller::translateNow) {
                    Text(if (state.isTranslating) "停止" else "翻译")
                }
            }
            // The pane has a fixed 140dp height and scrolls its own text, so a long streamed
            // translation cannot push the history list off screen.
            Row(Modifier.fillMaxWidth().height(140.dp).padding(vertical = 8.dp)) {
                Text(
                    state.translatedText,
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Copies whatever translatedText holds at click time, which may be a partial
                // result while a translation is still streaming.
                IconButton(
                    onClick = { clipboard.setText(AnnotatedString(state.translatedText)) },
                    content = MainComposables.copyTranslationIcon,
                )
            }
            state.errorMessage?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    // Retry restarts the engine only when its status is ERROR, meaning it never
                    // came up. Otherwise the engine is running and only the request is repeated
                    // through translateNow.
                    TextButton(
                        onClick = {
                            if (state.engineStatus == EngineStatus.ERROR) controller.startEngine() else controller.translateNow()
                        },
                        content = MainComposables.retryLabel,
                    )
                }
            }
            HorizontalDivider()
            Text("历史记录", Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleSmall)
            // weight(1f) gives the history whatever height the rows above leave, and LazyColumn
            // composes only the visible records.
            LazyColumn(Modifier.weight(1f)) {
                items(state.history) { record ->
                    Column(Modifier.padding(vertical = 6.dp)) {
                        /**
                         * Records store language codes, so languageName maps them back to display
                         * names.
                         */
                        Text(
                            "${languageName(record.sourceLanguage)} → ${languageName(record.targetLanguage)}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(record.source)
                        Text(record.translation, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }

        // Because the overlay is drawn after the Column inside the same Box, it sits on top; its
        // full-size Surface hides the main screen rather than dimming it.
        overlay?.let { current ->
            val close = { overlay = null }
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(overlayTitle(current), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        TextButton(onClick = close) { Text("关闭") }
                    }
                    when (current) {
                        // The source list puts auto first and the target list leaves it out; each
                        // pick calls the controller first and then closes the overlay.
                        Overlay.LANG_SOURCE -> LanguageList(
                            listOf(TranslationLanguage.auto) + TranslationLanguage.supported,
                            state.sourceLanguage,
                        ) { controller.chooseSourceLanguage(it); close() }
                        Overlay.LANG_TARGET -> LanguageList(TranslationLanguage.supported, state.targetLanguage) {
                            controller.chooseTargetLanguage(it); close()
                        }
                        Overlay.SETTINGS -> Column {
                            SettingSwitch("自动翻译", state.autoTranslate, controller::setAutoTranslate)
                            SettingSwitch("以上一条译文作为上下文", state.useContext, controller::setUseContext)
                            SettingSwitch("保存历史记录", state.historyEnabled, controller::setHistoryEnabled)
                            OutlinedButton(onClick = controller::clearHistory, content = MainComposables.clearHistoryLabel)
                            // These buttons replace the settings overlay instead of stacking on
                            // it, so 关闭 on the agreement or licences page returns to the main
                            // screen, not to settings.
                            TextButton(onClick = { overlay = Overlay.AGREEMENT }, content = MainComposables.agreementLabel)
                            TextButton(onClick = { overlay = Overlay.LICENSES }, content = MainComposables.licensesLabel)
                        }
                        Overlay.AGREEMENT -> Text(AGREEMENT_TEXT)
                        Overlay.LICENSES -> Text(LICENSES_TEXT)
                    }
                }
            }
        }
    }
}

/**
 * Lists languages as clickable rows and marks the one equal to current with a container
 * background, a leading check mark and bold text. A tapped row is only reported through onPick,
 * and the caller decides what follows.
 */
@Composable
private fun LanguageList(
    languages: List<TranslationLanguage>,
    current: TranslationLanguage,
    onPick: (TranslationLanguage) -> Unit,
) {
    LazyColumn {
        items(languages) { language ->
            val selected = language == current
            Row(
                Modifier.fillMaxWidth()
                    .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
                    .clickable { onPick(language) }
                    .padding(12.dp),
            ) {
                Text(
                    (if (selected) "✓ " else "") + language.displayName,
                    Modifier.weight(1f),
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
                Text(language.chineseDescription, color = MaterialTheme.colorScheme.secondary)
            }
        }
    }
}

/**
 * A labelled switch that holds no state: it shows the checked value it is given and passes each
 * toggle to onChange, so it moves only once the controller's state reflects the change.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontFamily = SongTypeface)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Unknown codes come back unchanged: a record with "xx" shows "xx", since byCode returns null for
 * it.
 */
private fun languageName(code: String): String = TranslationLanguage.byCode(code)?.displayName ?: code

/**
 * The when is exhaustive, so a new Overlay value needs a title here as well as a branch in App.
 */
private fun overlayTitle(overlay: Overlay): String = when (overlay) {
    Overlay.LANG_SOURCE -> "源语言"
    Overlay.LANG_TARGET -> "目标语言"
    Overlay.SETTINGS -> "设置"
    Overlay.AGREEMENT -> "用户协议"
    Overlay.LICENSES -> "开源许可"
}

/**
 * A three-line raw string; AppTest looks for the history-location text inside it, so edits must
 * keep that test in step.
 */
private const val AGREEMENT_TEXT = """AnanTrans 在本机离线运行：翻译由随程序附带的 Hy-MT2 模型在这台电脑上完成，不连接网络。
您输入的文本、设置和翻译历史只保存在这台电脑上，历史记录位于 %APPDATA%\AnanTrans。
您可以在设置中关闭历史记录或随时清空。"""

/**
 * One component and its licence per line; AppTest checks for one of these lines after opening the
 * licences page.
 */
private const val LICENSES_TEXT = """Kotlin — Apache-2.0
kotlinx.coroutines — Apache-2.0
kotlinx.serialization — Apache-2.0
Compose Multiplatform — Apache-2.0
Skiko — Apache-2.0
llama.cpp — MIT
模型：Hy-MT2-1.8B-Q4_K_M"""
