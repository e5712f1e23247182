/*
 * Shared look of the hand-drawn views: the monospaced face and an alpha helper for ARGB colours.
 */
package com.cytevel.pocket.ui

import android.graphics.Typeface

object ChromaTheme {
    val MONO: Typeface = Typeface.MONOSPACE

    /** Replaces the alpha byte of an ARGB colour, alpha 0..255. */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
}
