/*
 * An immutable snapshot of the browser screen; BrowserViewModel copies it for each intent or
 * resets it to these defaults.
 */
package com.talrirel.android.screens.browser

data class BrowserViewState(
    val addressInput: String = "",
    val currentUrl: String = "",
    val isLoading: Boolean = false,
    // 0 to 100, as the WebView reports it
    val progress: Int = 0,
    val hasLoadedContent: Boolean = false,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val showIntro: Boolean = true,
)
