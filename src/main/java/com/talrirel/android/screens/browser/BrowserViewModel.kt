/*
 * Turns each BrowserIntent into a new BrowserViewState, a command for the WebView, or both.
 * viewState is Compose state for the screen to read, and actions is a stream of WebView commands.
 * WebView callbacks come back as intents, so the address, loading flag and history flags follow
 * what the page reports. Navigation clicks only emit commands: canGoBack and canGoForward change
 * only when OnNavStateChanged arrives. Once hasLoadedContent is set, it stays true until a reset.
 */
package com.talrirel.android.screens.browser

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import java.net.URLEncoder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class BrowserViewModel : ViewModel() {

    private val _viewState = mutableStateOf(BrowserViewState())
    val viewState: State<BrowserViewState> = _viewState

    // Buffered, so sendIntent never suspends on the main thread.
    private val _actions = MutableSharedFlow<BrowserAction>(extraBufferCapacity = 16)
    val actions: Flow<BrowserAction> = _actions

    fun sendIntent(intent: BrowserIntent) {
        // The state is read once, and every branch copies this snapshot, so each intent replaces
        // the state at most once.
        val state = _viewState.value
        when (intent) {
            is BrowserIntent.OnAddressChange -> _viewState.value = state.copy(addressInput = intent.text)
            BrowserIntent.OnGoClick -> {
                // Blank input returns here with no state change and no load; "   " trims to empty.
                val url = toUrl(state.addressInput) ?: return
                _viewState.value = state.copy(currentUrl = url, addressInput = url)
                // tryEmit never suspends; with no replay, a command sent while no collector is
                // subscribed is not kept.
                _actions.tryEmit(BrowserAction.LoadUrl(url))
            }
            is BrowserIntent.OnPageStarted ->
                _viewState.value = state.copy(isLoading = true, currentUrl = intent.url, addressInput = intent.url)
            is BrowserIntent.OnProgressChanged -> _viewState.value = state.copy(progress = intent.progress)
            is BrowserIntent.OnPageFinished -> _viewState.value = state.copy(isLoading = false, hasLoadedContent = true)
            is BrowserIntent.OnNavStateChanged ->
                _viewState.value = state.copy(canGoBack = intent.canGoBack, canGoForward = intent.canGoForward)
            // This only sends a command; whether back or forward is still possible waits for the
            // WebView's OnNavStateChanged.
            BrowserIntent.OnNavigateBackClick -> _actions.tryEmit(BrowserAction.GoBack)
            BrowserIntent.OnNavigateForwardClick -> _actions.tryEmit(BrowserAction.GoForward)
            BrowserIntent.OnRefreshClick -> _actions.tryEmit(BrowserAction.Reload)
            BrowserIntent.OnStartBrowsingClick -> _viewState.value = state.copy(showIntro = false)
            // Both intents return every field to its default, the intro included.
            BrowserIntent.OnReset, BrowserIntent.OnBackClick -> _viewState.value = BrowserViewState()
        }
    }

    // A blank address gives null; one with a scheme stays as typed; a single word with a dot is a
    // host; anything else is searched for.
    private fun toUrl(address: String): String? {
        // Trimming makes "   " empty, so it yields null rather than a search.
        val text = address.trim()
        return when {
            text.isEmpty() -> null
            text.contains("://") -> text
            ' ' !in text && '.' in text -> "https://$text"
            else -> "https://duckduckgo.com/?q=" + URLEncoder.encode(text, "UTF-8")
        }
    }
}
