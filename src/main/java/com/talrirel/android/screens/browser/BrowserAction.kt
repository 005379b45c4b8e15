package com.talrirel.android.screens.browser

/** What the view model asks of the WebView. */
sealed class BrowserAction {
    data class LoadUrl(val url: String) : BrowserAction()
    data object GoBack : BrowserAction()
    data object GoForward : BrowserAction()
    data object Reload : BrowserAction()
}
