/*
 * Supplies the Material 3 colours, type scale and serif label family that the real window and the
 * UI tests both apply, so the two render alike.
 */
package com.meldator.anantrans

import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.text.font.FontFamily

/**
 * The window's colours and text styles: Material 3's light scheme and default type scale.
 */
internal val AnanColors = lightColorScheme()
internal val AnanTypography = Typography()

/**
 * The family of the Song-style labels: the platform's serif family.
 */
internal val SongTypeface: FontFamily = FontFamily.Serif
