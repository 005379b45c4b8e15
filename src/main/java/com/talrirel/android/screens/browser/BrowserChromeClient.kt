/*
 * Passes each loading-progress value the WebView reports to BrowserViewModel as an
 * OnProgressChanged intent, after the base WebChromeClient handling runs.
 */
package com.talrirel.android.screens.browser

import android.webkit.WebChromeClient
import android.webkit.WebView

internal class BrowserChromeClient(
    private val vm: BrowserViewModel,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        vm.sendIntent(BrowserIntent.OnProgressChanged(newProgress))
    }
}
