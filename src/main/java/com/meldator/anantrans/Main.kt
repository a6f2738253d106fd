package com.meldator.anantrans

import androidx.compose.ui.window.application

/**
 * Empty internal object that declares no members and holds no state; the window loads its icon
 * through this class.
 */
internal object Main

fun main() = application(content = MainComposables.mainWindow)
