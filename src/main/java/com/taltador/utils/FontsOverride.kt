package com.taltador.utils

import android.content.Context
import android.graphics.Typeface

/**
 * Puts a font from the app's assets in place of one of Typeface's static typefaces, so that text
 * drawn in that typeface shows the font.
 */
object FontsOverride {
    fun setDefaultFont(context: Context, staticTypefaceFieldName: String, fontAssetName: String) {
        val font = Typeface.createFromAsset(context.assets, fontAssetName)
        val field = Typeface::class.java.getDeclaredField(staticTypefaceFieldName)
        field.isAccessible = true
        field.set(null, font)
    }
}
