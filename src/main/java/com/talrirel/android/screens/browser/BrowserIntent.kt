/*
 * Lists every event that BrowserViewModel.sendIntent handles: typed input, button clicks, and the
 * page callbacks the WebView reports (start, progress, finish, history state). The when in
 * sendIntent names each case, so a new one needs a branch there.
 */
package com.talrirel.android.screens.browser

sealed class BrowserIntent {
    data class OnAddressChange(val text: String) : BrowserIntent()
    data object OnGoClick : BrowserIntent()
    data class OnPageStarted(val url: String) : BrowserIntent()
    data class OnProgressChanged(val progress: Int) : BrowserIntent()
    data class OnPageFinished(val url: String) : BrowserIntent()
    data class OnNavStateChanged(val canGoBack: Boolean, val canGoForward: Boolean) : BrowserIntent()
    data object OnNavigateBackClick : BrowserIntent()
    data object OnNavigateForwardClick : BrowserIntent()
    data object OnRefreshClick : BrowserIntent()
    data object OnStartBrowsingClick : BrowserIntent()
    data object OnReset : BrowserIntent()
    data object OnBackClick : BrowserIntent()
}
