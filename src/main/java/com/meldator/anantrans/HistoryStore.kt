/*
 * Stores up to 50 translation records as pretty-printed JSON in an AnanTrans folder under APPDATA,
 * or under the home directory when APPDATA is unset. Three boolean settings live in a user
 * Preferences node. The constructor creates the folder and turns history on once. add puts the new
 * record first and rewrites the file, and load returns an empty list on any read or parse failure.
 */
package com.meldator.anantrans

import java.io.File
import java.util.prefs.Preferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class HistoryStore {
    private val preferences = Preferences.userRoot().node("com/meldator/anantrans")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    private val appDirectory: File
    private val historyFile: File

    init {
        val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
        appDirectory = File(appData, "AnanTrans").apply { mkdirs() }
        historyFile = File(appDirectory, "history.json")

        // Turn history on once, the first time this marker key is missing.
        val historyDefaultKey = "history_default_v2"
        // Only the first run per user finds the marker missing, so a later choice to disable
        // history survives restarts.
        if (preferences.get(historyDefaultKey, null) == null) {
            preferences.putBoolean("history_enabled", true)
            preferences.putBoolean(historyDefaultKey, true)
        }
    }

    var enabled: Boolean
        get() = preferences.getBoolean("history_enabled", true)
        set(value) {
            preferences.putBoolean("history_enabled", value)
        }

    var autoTranslate: Boolean
        get() = preferences.getBoolean("auto_translate", true)
        set(value) {
            preferences.putBoolean("auto_translate", value)
        }

    var useContext: Boolean
        get() = preferences.getBoolean("use_context", false)
        set(value) {
            preferences.putBoolean("use_context", value)
        }

    fun load(): List<TranslationRecord> {
        return runCatching {
            if (!historyFile.exists()) emptyList()
            else json.decodeFromString(ListSerializer(TranslationRecord.serializer()), historyFile.readText())
        }.getOrDefault(emptyList())
    }

    fun add(record: TranslationRecord): List<TranslationRecord> {
        // When history is disabled, the file is left untouched.
        if (!enabled) return load()
        // Newest first: with 50 records stored, the new one takes index 0 and the oldest is
        // dropped.
        val list = (listOf(record) + load()).take(50)
        historyFile.writeText(json.encodeToString(ListSerializer(TranslationRecord.serializer()), list))
        return list
    }

    fun clear() {
        if (historyFile.exists()) historyFile.writeText("[]")
    }
}
