/*
 * Compose effect cleanup. When the effect is disposed, it hands the shared WebView reference and
 * the view model to resetBrowser.
 */
package com.talrirel.android.screens.browser

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import android.webkit.WebView

internal class BrowserDisposer(
    private val webViewRefState: MutableState<WebView?>,
    private val vm: BrowserViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        resetBrowser(webViewRefState, vm)
    }
}
