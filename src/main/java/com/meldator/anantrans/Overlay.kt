package com.meldator.anantrans

/**
 * An internal top-level enum naming the views that App opens over the main screen.
 */
internal enum class Overlay {
    LANG_SOURCE,
    LANG_TARGET,
    SETTINGS,
    AGREEMENT,
    LICENSES,
}
