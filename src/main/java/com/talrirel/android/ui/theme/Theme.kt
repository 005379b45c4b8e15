/*
 * Wraps content in a Material theme picked from the system dark setting. It also provides that
 * same flag through LocalMenaDarkTheme, so nested composables can read the choice the theme made.
 */
package com.talrirel.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** True while the app is drawn in its dark theme. */
val LocalMenaDarkTheme = staticCompositionLocalOf { false }

@Composable
fun TalriRelTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // Only the primary colour is set; every other role keeps the defaults of the dark or light
    // scheme.
    val colorScheme = if (dark) {
        darkColorScheme(primary = Color(0xFFC34D57))
    } else {
        lightColorScheme(primary = Color(0xFF173E8F))
    }
    CompositionLocalProvider(LocalMenaDarkTheme provides dark) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
