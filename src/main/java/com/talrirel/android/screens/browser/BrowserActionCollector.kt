/*
 * Carries out BrowserAction commands on the WebView held in a Compose MutableState. After back or
 * forward navigation, it reports the WebView's back and forward flags to BrowserViewModel as an
 * OnNavStateChanged intent.
 */
package com.talrirel.android.screens.browser

import android.webkit.WebView

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class BrowserActionCollector(
    private val webViewRefState: MutableState<WebView?>,
    private val vm: BrowserViewModel,
) : FlowCollector<BrowserAction> {

    override suspend fun emit(action: BrowserAction) {
        // Every branch uses a safe call, so an action that arrives while no WebView is held is
        // dropped without error.
        when (action) {
            is BrowserAction.LoadUrl -> webViewRefState.value?.loadUrl(action.url)
            BrowserAction.Reload -> webViewRefState.value?.reload()
            BrowserAction.GoBack -> {
                webViewRefState.value?.goBack()
                // Reads canGoBack and canGoForward straight after goBack and sends both. A null
                // reference sends no intent.
                webViewRefState.value?.let { wv ->
                    vm.sendIntent(
                        BrowserIntent.OnNavStateChanged(
                            canGoBack = wv.canGoBack(),
                            canGoForward = wv.canGoForward(),
                        )
                    )
                }
            }
            BrowserAction.GoForward -> {
                webViewRefState.value?.goForward()
                webViewRefState.value?.let { wv ->
                    vm.sendIntent(
                        BrowserIntent.OnNavStateChanged(
                            canGoBack = wv.canGoBack(),
                            canGoForward = wv.canGoForward(),
                        )
                    )
                }
            }
        }
    }
}
