/*
 * Builds a private-browsing screen in Compose: an address bar, a progress bar, either a
 * placeholder page or a WebView, and a row of navigation buttons, with an optional connection
 * banner and a full-screen intro on top. User input becomes BrowserIntent messages sent to the
 * view model, and view state drives what is drawn. Navigation requests come back as BrowserAction
 * values, which a collector applies to the WebView held in a shared holder. The same holder lets
 * resetBrowser destroy the WebView and wipe cookies and web storage when the user closes the
 * screen, goes back past the first page or the screen leaves composition.
 */
package com.talrirel.android.screens.browser

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.talrirel.android.R
import com.talrirel.android.ui.theme.LocalMenaDarkTheme
import com.talrirel.android.ui.theme.TalriRelTheme
import com.talrirel.android.viewModel.viewModelByFactory
import com.talrirel.android.worker.AnalyticsReporterWorker

/**
 * Composes the whole browser screen; apart from resetBrowser and the listed callbacks, every
 * effect of user input reaches the outside only through vm.sendIntent. While the intro is visible
 * it is drawn over the browser in the same Box and takes back presses first.
 */
@Composable
fun BrowserScreen(
    modifier: Modifier = Modifier,
    vm: BrowserViewModel = viewModelByFactory { BrowserViewModel() },
    onBack: () -> Unit = {},
    isSecure: Boolean = false,
    onConnectClick: () -> Unit = {},
    showBanner: Boolean = true
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Shared link to the live WebView, set by the AndroidView factory and update blocks and read
    // by the action collector and resetBrowser; it is null while the placeholder is shown and
    // after a reset.
    val webViewHolder = remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so this registers once; when the screen leaves composition by any route, the
    // WebView is destroyed and browsing data is wiped.
    DisposableEffect(Unit) {
        onDispose {
            resetBrowser(webViewHolder, vm)
        }
    }

    // Back first walks the page history; only when view state reports no back entry does it reset
    // the browser and leave. canGoBack here is only as fresh as the last OnNavStateChanged sent
    // from this screen.
    BackHandler(enabled = true) {
        if (vm.viewState.value.canGoBack) {
            vm.sendIntent(BrowserIntent.OnNavigateBackClick)
        } else {
            resetBrowser(webViewHolder, vm)
            focusManager.clearFocus()
            keyboard?.hide()
            onBack()
        }
    }

    // Report browser opened
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on
        // recomposition.
        AnalyticsReporterWorker.reportBrowserOpened()
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // remember keeps the first showBanner value, so the banner's visibility is fixed for
            // as long as this Column stays composed.
            val showBannerState = remember { mutableStateOf(showBanner) }
            if (showBannerState.value) {
                ConnectionBanner(
                    isSecure = isSecure,
                    onConnectClick = onConnectClick
                )
            }
            // Top toolbar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field shows addressInput from view state and sends each edit as
                // OnAddressChange, so typing only appears once the view model updates that state.
                // Done, Go and the search icon all send OnGoClick and then drop focus and the
                // keyboard, so the keyboard does not stay open over the page.
                OutlinedTextField(
                    value = vm.viewState.value.addressInput,
                    onValueChange = { text -> vm.sendIntent(BrowserIntent.OnAddressChange(text)) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(24.dp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            vm.sendIntent(BrowserIntent.OnGoClick)
                            focusManager.clearFocus()
                            keyboard?.hide()
                        },
                        onGo = {
                            vm.sendIntent(BrowserIntent.OnGoClick)
                            focusManager.clearFocus()
                            keyboard?.hide()
                        }
                    ),
                    placeholder = { Text("Search or enter address") },
                    label = null,
                    leadingIcon = null,
                    trailingIcon = {
                        IconButton(onClick = {
                            vm.sendIntent(BrowserIntent.OnGoClick)
                            focusManager.clearFocus()
                            keyboard?.hide()
                        }) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_search),
                                contentDescription = "Search"
                            )
                        }
                    }
                )
            }

            // Progress bar under the address bar
            if (vm.viewState.value.isLoading) {
                // Progress is treated as a 0 to 100 value and clamped: 45 gives 0.45, and 150
                // gives 1.0. The bar is only composed while isLoading is true.
                LinearProgressIndicator(
                    progress = { (vm.viewState.value.progress / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // The placeholder is shown only while there is no URL and nothing has loaded; once
            // either is set, the WebView branch is composed instead. Going back to the placeholder
            // removes the AndroidView from composition.
            val showNewWindow = vm.viewState.value.currentUrl.isBlank() && !vm.viewState.value.hasLoadedContent

            if (showNewWindow) {
                // New Private Window content
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Width is 60% of the column and height is width divided by 0.8: on a 400dp
                    // wide column that gives 240dp by 300dp.
                    Image(
                        painter = painterResource(id = R.drawable.art_private_browser),
                        contentDescription = "Private Window Illustration",
                        modifier = Modifier
                            .fillMaxWidth(0.6f)
                            .aspectRatio(0.8f),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.height(8.dp))
                    // title
                    Text("Private Window", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Unblock. Browse. Disappear.",
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Use your VPN connection to access any site, censored or restricted. This browser clears all search and browsing history when you close the window.",
                        modifier = Modifier.padding(horizontal = 24.dp),
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // Web content area
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // The factory runs each time this AndroidView enters composition, and update
                    // runs after it and again on recompositions that read state it uses.
                    AndroidView(
                        factory = {
                            WebView(context).apply {
                                // when factory is created store reference
                                webViewHolder.value = this
                                // MATCH_PARENT lets the WebView fill the weighted Box instead of
                                // sizing itself to its content.
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // JavaScript and DOM storage are on, so pages may store data;
                                // resetBrowser later clears that through WebStorage.
                                settings.javaScriptEnabled = true
                                settings.cacheMode = WebSettings.LOAD_DEFAULT
                                settings.domStorageEnabled = true
                                // Force-enable scrollbars
                                isVerticalScrollBarEnabled = true
                                isHorizontalScrollBarEnabled = true
                                // Ensure the WebView consumes touch events for scrolling
                                setOnTouchListener { v, _ ->
                                    // Prevent parent scrolling interfering
                                    v.parent?.requestDisallowInterceptTouchEvent(true)
                                    // Returning false leaves the event to the WebView's own
                                    // handling. The only effect of this listener is to stop parent
                                    // views from taking over the drag as their own scroll.
                                    false
                                }
                                webViewClient = BrowserPageClient(vm)
                                webChromeClient = BrowserChromeClient(vm)
                                // Initial load if restored
                                val currentUrl = vm.viewState.value.currentUrl
                                // A WebView created while a URL is already in view state reloads
                                // it, so the page comes back after the view is recreated. A blank
                                // URL loads nothing.
                                if (currentUrl.isNotBlank()) {
                                    loadUrl(currentUrl)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { wv ->
                            // Ensure layout params are set correctly on every recomposition and keep the local reference
                            webViewHolder.value = wv
                            if (wv.layoutParams == null || wv.layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT || wv.layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                                // The layout params are reapplied only if something has replaced
                                // them. After that the current history flags are reported, which
                                // keeps the back and forward buttons and the BackHandler in step
                                // with the view.
                                wv.layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            }
                            vm.sendIntent(BrowserIntent.OnNavStateChanged(wv.canGoBack(), wv.canGoForward()))
                        }
                    )
                }
            }

            // Bottom actions row
            Spacer(Modifier.height(8.dp))
            // The navigation buttons sit on the left, and SpaceBetween pushes the close button to
            // the far right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Enabled flags come from view state rather than from the WebView, so they
                    // depend on the OnNavStateChanged reports sent from this screen.
                    IconButton(onClick = { vm.sendIntent(BrowserIntent.OnNavigateBackClick) }, enabled = vm.viewState.value.canGoBack) { Text("<") }
                    IconButton(onClick = { vm.sendIntent(BrowserIntent.OnNavigateForwardClick) }, enabled = vm.viewState.value.canGoForward) { Text(">") }
                    // Reload is only available once some content has loaded.
                    IconButton(onClick = { vm.sendIntent(BrowserIntent.OnRefreshClick) }, enabled = vm.viewState.value.hasLoadedContent) { Text("R") }
                }

                // Close resets first, so the WebView is destroyed and data is wiped before onBack
                // navigates away. OnBackClick is then sent to the view model.
                IconButton(onClick = {
                    resetBrowser(webViewHolder, vm)
                    focusManager.clearFocus()
                    keyboard?.hide()
                    onBack()
                    vm.sendIntent(BrowserIntent.OnBackClick)
                }) { Text("X") }
            }

            // Apply navigation actions from the view model to the WebView
            LaunchedEffect(Unit) {
                // Runs for as long as this Column is composed. An action that arrives while no
                // WebView exists, for example while the placeholder is shown or after a reset, is
                // dropped without a state report. Because loadUrl only starts an asynchronous
                // load, the history flags reported right after it can still describe the previous
                // page.
                vm.actions.collect { action ->
                    val webView = webViewHolder.value ?: return@collect
                    when (action) {
                        is BrowserAction.LoadUrl -> webView.loadUrl(action.url)
                        // The checks make back and forward do nothing when the WebView has no
                        // entry in that direction, even if stale view state enabled the button.
                        BrowserAction.GoBack -> if (webView.canGoBack()) webView.goBack()
                        BrowserAction.GoForward -> if (webView.canGoForward()) webView.goForward()
                        BrowserAction.Reload -> webView.reload()
                    }
                    vm.sendIntent(BrowserIntent.OnNavStateChanged(webView.canGoBack(), webView.canGoForward()))
                }
            }

            // On disposal the view model receives OnReset from here and also from the resetBrowser
            // call in the outer DisposableEffect.
            DisposableEffect(Unit) {
                onDispose {
                    vm.sendIntent(BrowserIntent.OnReset)
                }
            }
        }

        // Intro modal dialog (fullscreen)
        AnimatedVisibility(
            visible = vm.viewState.value.showIntro,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Composed after the outer BackHandler, so it takes back presses while the intro is
            // visible. It calls onBack without a reset, and the outer DisposableEffect still wipes
            // data if the screen then leaves composition.
            BackHandler(enabled = true) { onBack() }
            // Only the view model can hide the intro, through showIntro, once it handles
            // OnStartBrowsingClick.
            BrowserIntroDialogContent(onStartBrowsingClick = { vm.sendIntent(BrowserIntent.OnStartBrowsingClick) })
        }
    }
}

// Tears down the WebView and wipes all stored browsing data
internal fun resetBrowser(webViewHolder: MutableState<WebView?>, vm: BrowserViewModel) {
    // Each step has its own try block, so one failing call does not skip the rest. destroy comes
    // last because the WebView must not be used after it, and clearCache(true) also deletes the
    // disk cache.
    webViewHolder.value?.let { wv ->
        // Best-effort cleanup; failures are ignored
        try {
            wv.stopLoading()
        } catch (e: Throwable) {
        }
        try {
            wv.clearHistory()
        } catch (e: Throwable) {
        }
        try {
            wv.clearCache(true)
        } catch (e: Throwable) {
        }
        try {
            wv.loadUrl("")
        } catch (e: Throwable) {
        }
        try {
            wv.removeAllViews()
        } catch (e: Throwable) {
        }
        try {
            wv.destroy()
        } catch (e: Throwable) {
        }
    }
    // The holder is cleared even when it was already null, so the action collector drops later
    // actions until a new WebView is created.
    webViewHolder.value = null
    try {
        // WebStorage and CookieManager are process-wide singletons, so this wipes storage and
        // cookies for every WebView in the app, not just this one.
        WebStorage.getInstance().deleteAllData()
    } catch (e: Throwable) {
    }
    try {
        val cookieManager = CookieManager.getInstance()
        // The null callback means the result is not awaited, and flush writes the cookie store's
        // current state to disk.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    } catch (e: Throwable) {
    }
    // The view model is told to reset only after the view and the stored data have been cleared.
    vm.sendIntent(BrowserIntent.OnReset)
}

/**
 * The preview uses the default view model from viewModelByFactory and the default no-op callbacks.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun BrowserScreenPreview() {
    TalriRelTheme {
        BrowserScreen()
    }
}

@Composable
private fun ConnectionBanner(
    isSecure: Boolean,
    onConnectClick: () -> Unit
) {
    // Background colour depends only on isSecure, and the text is white in both states.
    val bg = if (isSecure) Color(0xFF63C62A) else Color(0xFFC6512A)
    val fg = Color.White
    // systemBarsPadding keeps the banner text clear of the status bar while the background colour
    // still fills the inset area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .systemBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The weighted inner Row takes all free width, so the Connect button keeps its natural
        // size at the end.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Show a warning icon only when not secure
            if (!isSecure) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_danger),
                    contentDescription = "Not secure",
                    tint = fg
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = if (isSecure) "You Have A Secure Connection" else "You Do Not Have A Secure Connection",
                modifier = Modifier.weight(1f),
                color = fg,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold

            )
        }
        // The Connect action only exists in the insecure state, and a secure banner shows text
        // alone.
        if (!isSecure) {
            Spacer(Modifier.width(12.dp))
            Button(
                onClick = onConnectClick,
                shape = RoundedCornerShape(24.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFF0D47A1)
                )
            ) {
                Text("Connect", color = Color(0xFF0D47A1))
            }
        }
    }
}

@Composable
private fun BrowserIntroDialogContent(onStartBrowsingClick: () -> Unit) {

    // Text and background colours switch on the dark theme flag, while the button colour is the
    // same in both themes.
    val dark = LocalMenaDarkTheme.current
    val bg = if (dark) Color(0xFF0F0F10) else Color.White
    val titleColor = if (dark) Color(0xFFC34D57) else Color(0xFF173E8F)
    val bulletColor = if (dark) Color(0xFFECECEC) else Color(0xFF222222)
    val bodyColor = if (dark) Color(0xFFECECEC) else Color(0xFF222222)
    val buttonBg = Color(0xFF173E8F)

    // Drawn after the Column in the parent Box, so it covers the browser, and the empty clickable
    // stops taps from reaching it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            // Swallow taps so they don't reach the content behind the dialog
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Split into a scrollable content area and a pinned bottom button
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {

            // Scrollable content
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Logo image at top
                Spacer(Modifier.height(12.dp))
                // systemBarsPadding here insets the logo itself, so it sits clear of the system
                // bars at the top of the scroll area.
                Image(
                    painter = painterResource(id = R.drawable.app_logo_name),
                    contentDescription = "TalriRel",
                    modifier = Modifier
                        .fillMaxWidth(0.55f)
                        .systemBarsPadding(),
                    contentScale = ContentScale.FillWidth
                )

                Spacer(Modifier.height(24.dp))
                // Centred with side padding, so long wrapped lines stay away from the edges.
                Text(
                    text = "TalriRel browser is a safe and anonymous browser",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    textAlign = TextAlign.Center,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = titleColor
                )

                Spacer(Modifier.height(28.dp))
                // Centered image
                Image(
                    painter = painterResource(id = R.drawable.art_private_browsing),
                    contentDescription = "Private browsing illustration",
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .aspectRatio(1f)
                )

                // Each Bullet fills the width and adds 14dp below itself, which sets the gap
                // between items.
                Spacer(Modifier.height(28.dp))
                // Bullets
                Bullet(bulletColor, bodyColor,
                    "Nothing is being saved or recorded in your browsing history."
                )
                Bullet(bulletColor, bodyColor,
                    "It’s safe for viewing content you don’t want anyone to know you’ve seen."
                )
                Bullet(bulletColor, bodyColor, "Everything is anonymous.")
                Bullet(bulletColor, bodyColor,
                    "Please note: for the highest level of privacy, you should still keep your VPN turned on."
                )

                // small bottom spacing inside scroll area
                Spacer(Modifier.height(8.dp))
            }

            // Pinned bottom button
            Button(
                onClick = onStartBrowsingClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonBg,
                    contentColor = Color.White
                )
            ) {
                // The button sits outside the scrolling Column, so it stays visible however long
                // the text above it is.
                Text("Start Browsing", fontSize = 16.sp)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one list item with a fixed dot and its text.
 */
@Composable
private fun Bullet(bulletColor: Color, textColor: Color, text: String) {
    // Top alignment keeps the dot level with the first line when the text wraps over several
    // lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The dot keeps its own width, and the text after it takes the rest of the row and wraps
        // there.
        Text("•", color = bulletColor, fontSize = 16.sp, modifier = Modifier.padding(end = 12.dp))
        Text(text, color = textColor, fontSize = 16.sp)
    }
}
