/*
 * Reports when a page starts and when it finishes loading to BrowserViewModel, each time followed
 * by the WebView's current back and forward flags. It leaves every URL load to the WebView itself.
 */
package com.talrirel.android.screens.browser

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class BrowserPageClient(
    private val vm: BrowserViewModel,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        vm.sendIntent(BrowserIntent.OnPageStarted(url))
        // If the view is null, both flags are sent as false.
        vm.sendIntent(
            BrowserIntent.OnNavStateChanged(
                canGoBack = view?.canGoBack() ?: false,
                canGoForward = view?.canGoForward() ?: false,
            )
        )
    }

    override fun onPageFinished(view: WebView?, url: String) {
        super.onPageFinished(view, url)
        vm.sendIntent(BrowserIntent.OnPageFinished(url))
        vm.sendIntent(
            BrowserIntent.OnNavStateChanged(
                canGoBack = view?.canGoBack() ?: false,
                canGoForward = view?.canGoForward() ?: false,
            )
        )
    }

    /**
     * Returning false lets the WebView load each requested URL in place rather than handing it
     * elsewhere.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false
}
