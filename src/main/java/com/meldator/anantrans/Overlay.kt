package com.meldator.anantrans

/**
 * A private top-level enum, so it is visible only within this file.
 */
private enum class Overlay {
    LANG_SOURCE,
    LANG_TARGET,
    SETTINGS,
    AGREEMENT,
    LICENSES,
}
