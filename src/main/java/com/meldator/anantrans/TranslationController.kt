/*
 * Drives a local translation engine and exposes everything the UI shows through one StateFlow of
 * TranslationUiState. Construction loads the persisted settings and history, then starts the
 * server. User actions update the state and either translate at once or schedule a debounced
 * translation on the main dispatcher. Each translation run captures an increasing request id, so
 * streamed pieces and final results from a superseded run are dropped. Successful results go into
 * history and become the context for the next request.
 */
package com.meldator.anantrans

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TranslationController : AutoCloseable {
    /**
     * SupervisorJob keeps one failing child, such as a startup or translation job, from cancelling
     * the scope and its sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val historyStore = HistoryStore()
    private val server = LlamaServer()

    /**
     * The persisted toggles and the loaded history seed the first state, so the UI shows them
     * before the engine is ready.
     */
    private val _state = MutableStateFlow(
        TranslationUiState(
            autoTranslate = historyStore.autoTranslate,
            useContext = historyStore.useContext,
            historyEnabled = historyStore.enabled,
            history = historyStore.load()
        )
    )
    val state: StateFlow<TranslationUiState> = _state.asStateFlow()

    private var startupJob: Job? = null
    private var debounceJob: Job? = null
    private var translationJob: Job? = null
    /**
     * Every translateNow and stopTranslation bumps this counter. A running job compares it with
     * the value it captured, so any later start or stop makes the older job's output stale.
     */
    private var requestId = 0L
    /**
     * Holds the newest history entry at startup, then the latest successful result. When
     * useContext is on, translateNow joins its source and translation with a newline and passes
     * that as context.
     */
    private var recentTranslation: TranslationRecord? = _state.value.history.firstOrNull()

    init {
        startEngine()
    }

    fun startEngine() {
        // Cancelling an earlier startup lets a retry begin cleanly, and the status shows STARTING
        // before the new job runs.
        startupJob?.cancel()
        _state.update {
            it.copy(
                engineStatus = EngineStatus.STARTING,
                engineBackend = "Detecting hardware",
                engineDetail = "Loading local Hy-MT2 model",
                errorMessage = null
            )
        }
        startupJob = scope.launch {
            try {
                val runtime = server.start()
                _state.update {
                    it.copy(
                        engineStatus = EngineStatus.READY,
                        engineBackend = runtime.backend,
                        engineDetail = runtime.detail,
                        errorMessage = null
                    )
                }
                // onSourceTextChanged only schedules work once the engine is READY, so text typed
                // during startup is picked up here after a short delay.
                if (_state.value.sourceText.isNotBlank() && _state.value.autoTranslate) {
                    scheduleTranslation(delayMillis = 150)
                }
            } catch (error: Throwable) {
                // Rethrowing keeps a cancelled startup, from close or a restart, from being
                // reported as an engine error.
                if (error is CancellationException) throw error
                _state.update {
                    it.copy(
                        engineStatus = EngineStatus.ERROR,
                        engineBackend = "Engine unavailable",
                        engineDetail = "GPU and CPU startup failed",
                        errorMessage = error.message ?: "\u79bb\u7ebf\u6a21\u578b\u542f\u52a8\u5931\u8d25"
                    )
                }
            }
        }
    }

    fun onSourceTextChanged(text: String) {
        _state.update { it.copy(sourceText = text, errorMessage = null) }
        // Any pending debounce is dropped on every change, so only an edit followed by 650 ms of
        // quiet starts a run.
        debounceJob?.cancel()

        when {
            text.isBlank() -> {
                stopTranslation()
                _state.update { it.copy(translatedText = "") }
            }
            // Text over 1,000 characters is not auto-translated and needs an explicit
            // translateNow.
            _state.value.autoTranslate &&
                _state.value.engineStatus == EngineStatus.READY &&
                text.length <= 1_000 -> scheduleTranslation(delayMillis = 650)
            else -> Unit
        }
    }

    fun chooseSourceLanguage(language: TranslationLanguage) {
        _state.update { it.copy(sourceLanguage = language) }
        scheduleRetranslation()
    }

    fun chooseTargetLanguage(language: TranslationLanguage) {
        // auto only makes sense as a source, so choosing it as the target is ignored.
        if (language == TranslationLanguage.auto) return
        _state.update { it.copy(targetLanguage = language) }
        scheduleRetranslation()
    }

    fun swapLanguages() {
        val snapshot = _state.value
        val newSource = snapshot.targetLanguage
        // An auto-detect source cannot become the target, so English is used instead. first throws
        // if supported has no "en" entry.
        val newTarget = if (snapshot.sourceLanguage == TranslationLanguage.auto) {
            TranslationLanguage.supported.first { it.code == "en" }
        } else {
            snapshot.sourceLanguage
        }
        // The translation becomes the new source text. If it is blank, the original text is kept.
        val carriedText = snapshot.translatedText.ifBlank { snapshot.sourceText }
        _state.update {
            it.copy(
                sourceLanguage = newSource,
                targetLanguage = newTarget,
                sourceText = carriedText,
                translatedText = ""
            )
        }
        scheduleRetranslation()
    }

    fun translateNow() {
        val snapshot = _state.value
        if (snapshot.sourceText.isBlank()) return
        if (snapshot.engineStatus != EngineStatus.READY) {
            _state.update { it.copy(errorMessage = "\u79bb\u7ebf\u6a21\u578b\u4ecd\u5728\u51c6\u5907\uff0c\u8bf7\u7a0d\u5019") }
            return
        }

        // stopTranslation cancels any running job and bumps requestId, and the increment right
        // after gives this run its own id.
        stopTranslation()
        val currentRequest = ++requestId
        val source = snapshot.sourceText.trim()
        val context = if (snapshot.useContext) {
            recentTranslation?.let { "${it.source}\n${it.translation}" }
        } else {
            null
        }

        _state.update { it.copy(translatedText = "", isTranslating = true, errorMessage = null) }
        translationJob = scope.launch {
            try {
                var translation = ""
                var attempt = 0
                // Retry once when the model returns nothing usable or echoes the prompt.
                while (attempt < 2) {
                    if (attempt > 0) {
                        // A retry clears whatever the failed attempt had already streamed.
                        _state.update { it.copy(translatedText = "") }
                    }
                    val prompt = HyMtPromptBuilder.build(source, snapshot.targetLanguage, context)
                    // The token budget grows with the input. For example, 10 characters give 116
                    // tokens, while 1,000 characters give 2,096, which is capped to 2,048. The
                    // floor is 96.
                    val maxTokens = (source.length * 2 + 96).coerceIn(96, 2_048)
                    // Pieces stream into translatedText only while this request is current, so a
                    // stopped run cannot append to a newer run's output. The full returned text is
                    // trimmed before the checks below.
                    translation = server.translate(prompt, maxTokens) { delta ->
                        if (requestId == currentRequest) {
                            _state.update { current ->
                                current.copy(translatedText = current.translatedText + delta)
                            }
                        }
                    }.trim()

                    if (translation.isNotBlank() &&
                        !PromptLeakDetector.looksLikePromptLeak(translation, source)
                    ) {
                        break
                    }
                    attempt++
                }

                // A newer request or a stop took over while the model ran, so this result is
                // dropped without touching the state.
                if (requestId != currentRequest) return@launch
                if (translation.isBlank() ||
                    PromptLeakDetector.looksLikePromptLeak(translation, source)
                ) {
                    // error throws IllegalStateException, and the catch below shows its message to
                    // the user.
                    error("\u6a21\u578b\u672a\u8fd4\u56de\u6709\u6548\u8bd1\u6587\uff0c\u8bf7\u91cd\u8bd5")
                }
                val record = TranslationRecord(
                    source = source,
                    translation = translation,
                    sourceLanguage = snapshot.sourceLanguage.code,
                    targetLanguage = snapshot.targetLanguage.code,
                    createdAt = System.currentTimeMillis()
                )
                recentTranslation = record
                val history = historyStore.add(record)
                _state.update { it.copy(isTranslating = false, translatedText = translation, history = history) }
            } catch (error: Throwable) {
                // Cancellation comes from stopTranslation or close, which have already cleared
                // isTranslating, so it is not shown as an error.
                if (error is CancellationException) return@launch
                if (requestId != currentRequest) return@launch
                _state.update {
                    it.copy(
                        isTranslating = false,
                        errorMessage = error.message ?: "\u7ffb\u8bd1\u5931\u8d25"
                    )
                }
            }
        }
    }

    fun stopTranslation() {
        // Incrementing before cancelling makes any pieces still arriving from the server fail the
        // id check, even before the job notices cancellation.
        ++requestId
        translationJob?.cancel()
        translationJob = null
        server.stopGeneration()
        _state.update { it.copy(isTranslating = false) }
    }

    fun clearText() {
        stopTranslation()
        _state.update { it.copy(sourceText = "", translatedText = "", errorMessage = null) }
    }

    /**
     * Each setter writes both the store and the state. Only auto-translate triggers work,
     * scheduling a retranslation when it is turned on.
     */
    fun setAutoTranslate(enabled: Boolean) {
        historyStore.autoTranslate = enabled
        _state.update { it.copy(autoTranslate = enabled) }
        if (enabled) scheduleRetranslation()
    }

    fun setUseContext(enabled: Boolean) {
        historyStore.useContext = enabled
        _state.update { it.copy(useContext = enabled) }
    }

    fun setHistoryEnabled(enabled: Boolean) {
        historyStore.enabled = enabled
        _state.update { it.copy(historyEnabled = enabled) }
    }

    fun clearHistory() {
        historyStore.clear()
        _state.update { it.copy(history = emptyList()) }
    }

    private fun scheduleRetranslation() {
        if (_state.value.autoTranslate && _state.value.sourceText.isNotBlank()) {
            scheduleTranslation(delayMillis = 250)
        }
    }

    /**
     * Keystroke debounces and retranslations share debounceJob, so a newer schedule always
     * replaces an older pending one.
     */
    private fun scheduleTranslation(delayMillis: Long) {
        debounceJob?.cancel()
        debounceJob = scope.launch(Dispatchers.Main) {
            delay(delayMillis)
            // translateNow runs on the UI thread, like the taps that call it, and re-checks blank
            // text and engine readiness, so a stale debounce does nothing harmful.
            translateNow()
        }
    }

    /**
     * Generation is stopped and startup cancelled before the server closes. Cancelling the scope
     * last ends any pending debounce.
     */
    override fun close() {
        stopTranslation()
        startupJob?.cancel()
        server.close()
        scope.cancel()
    }
}
