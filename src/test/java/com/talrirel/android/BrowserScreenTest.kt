/*
 * Robolectric tests that drive MainActivity's browser screen through Compose test nodes and the
 * shadowed WebView. Helpers find the WebView in the view tree, open an address as typed input,
 * replay page-load callbacks, and press system back. Several tests check that leaving wipes
 * history, cache, the WebView itself and cookies. The address rules of BrowserViewModel are also
 * tested directly, without an activity.
 */
package com.talrirel.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talrirel.android.screens.browser.BrowserIntent
import com.talrirel.android.screens.browser.BrowserViewModel
import com.talrirel.android.screens.browser.BrowserViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class BrowserScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a depth-first search of the view tree that returns the first WebView found, or null
     * when there is none.
     */
    private fun find(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

    /**
     * It throws when no WebView is in the activity's views yet.
     */
    private fun webView(): WebView = find(rule.activity.window.decorView)!!

    // Opens the address as a person would; the site's cookie stands in for what a visit stores.
    private fun open(address: String): WebView {
        // The cookie is set before opening, so assertWiped can tell that the cookie store was
        // cleared.
        CookieManager.getInstance().setCookie("https://example.com", "id=1")
        // The intro is dismissed first, and the address field is filled only after that.
        rule.onNodeWithText("Start Browsing").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(address)
        // The keyboard action submits the address just as the Search button does.
        rule.onNode(hasSetTextAction()).performImeAction()
        // Waiting lets the load command reach the WebView before the test reads lastLoadedUrl.
        rule.waitForIdle()
        return webView()
    }

    // A page load as the WebView reports it: the history entry, then the page client's callbacks.
    private fun loadPage(webView: WebView, url: String) {
        rule.runOnUiThread {
            // The entries pile up across calls: two calls give two entries, which is what lets the
            // back button enable.
            shadowOf(webView).pushEntryToHistory(url)
            shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
        }
    }

    private fun systemBack() {
        // The back dispatcher is driven on the main thread, as it requires.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Each check matches one part of the wipe: history, cache, the WebView itself, and the cookie
     * that open set.
     */
    private fun assertWiped(webView: WebView) {
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
    }

    @Test
    fun introThenPrivateWindow() {
        rule.onNodeWithText("TalriRel browser is a safe and anonymous browser").assertIsDisplayed()
        // The list holds exactly one message, so launch reports the event once.
        assertEquals(listOf("browser opened"), ShadowLog.getLogsForTag("Analytics").map { it.msg })
        rule.onNodeWithText("Start Browsing").performClick()
        rule.onNodeWithText("Start Browsing").assertDoesNotExist()
        rule.onNodeWithText("Private Window").assertIsDisplayed()
    }

    @Test
    fun backOnIntroLeaves() {
        // Back on the intro leaves the app instead of resetting.
        systemBack()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun goToAddressOrSearch() {
        val webView = open("example.com")
        // A bare host gains the https scheme.
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        rule.onNode(hasSetTextAction()).performTextReplacement("private browsing")
        rule.onNodeWithContentDescription("Search").performClick()
        // The space becomes "+" in the search query, and the Search button submits like the
        // keyboard action.
        assertEquals("https://duckduckgo.com/?q=private+browsing", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun addressRule() {
        // The view model is built directly, so these checks need no screen.
        val vm = BrowserViewModel()
        fun go(address: String): String {
            vm.sendIntent(BrowserIntent.OnAddressChange(address))
            vm.sendIntent(BrowserIntent.OnGoClick)
            return vm.viewState.value.currentUrl
        }
        assertEquals("http://example.com/a?b=c d", go("http://example.com/a?b=c d"))
        assertEquals("https://news.example.org", go("news.example.org"))
        // Form encoding turns spaces into "+" and "&" into "%26".
        assertEquals("https://duckduckgo.com/?q=what+is+a%26b", go("what is a&b"))
        // Without a dot, a single word is searched for rather than treated as a host.
        assertEquals("https://duckduckgo.com/?q=localhost", go("localhost"))
        // Blank input changes nothing, so currentUrl still holds the search for "localhost" from
        // the line above.
        assertEquals("https://duckduckgo.com/?q=localhost", go("   "))
    }

    @Test
    fun followPage() {
        val webView = open("example.com")
        val url = "https://example.com/news"
        rule.runOnUiThread {
            shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
            shadowOf(webView).webChromeClient.onProgressChanged(webView, 45)
        }
        // The WebView's 45 out of 100 becomes 0.45 in the 0..1 range.
        val progress = hasProgressBarRangeInfo(ProgressBarRangeInfo(0.45f, 0f..1f))
        rule.onNode(progress).assertIsDisplayed()
        // A new page start moves the address field to that page's URL.
        rule.onNode(hasSetTextAction()).assert(hasText(url))
        // Refresh stays disabled while the page is loading.
        rule.onNodeWithText("R").assertIsNotEnabled()
        rule.runOnUiThread { shadowOf(webView).webViewClient.onPageFinished(webView, url) }
        rule.onNode(progress).assertDoesNotExist()
        rule.onNodeWithText("R").assertIsEnabled()
        // The same WebView instance survives all these state changes.
        assertSame(webView, webView())
    }

    @Test
    fun backForwardRefreshButtons() {
        val webView = open("example.com")
        loadPage(webView, "https://example.com")
        // With one history entry there is nothing to go back to.
        rule.onNodeWithText("<").assertIsNotEnabled()
        loadPage(webView, "https://example.com/a")
        // On the newest entry, forward is disabled.
        rule.onNodeWithText(">").assertIsNotEnabled()
        rule.onNodeWithText("<").performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // After stepping back to the first entry, back disables again while forward becomes
        // clickable.
        rule.onNodeWithText("<").assertIsNotEnabled()
        rule.onNodeWithText(">").performClick()
        assertEquals(1, shadowOf(webView).goForwardInvocations)
        rule.onNodeWithText("R").performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun systemBackStepsThenLeaves() {
        val webView = open("example.com")
        loadPage(webView, "https://example.com")
        loadPage(webView, "https://example.com/a")
        systemBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // The first back only steps through page history.
        assertFalse(rule.activity.isFinishing)
        systemBack()
        // With no history left, back wipes everything and leaves.
        assertWiped(webView)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun closeWipesAndLeaves() {
        val webView = open("example.com")
        // The close button wipes and leaves in one step.
        rule.onNodeWithText("X").performClick()
        assertWiped(webView)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun leavingTheCompositionWipes() {
        val webView = open("example.com")
        // It shares the activity's ViewModelStore, so this is the instance the screen drives, and
        // it outlives recreation.
        val vm = ViewModelProvider(rule.activity)[BrowserViewModel::class.java]
        assertEquals("https://example.com", vm.viewState.value.currentUrl)
        // Recreation disposes the composition, which must wipe the WebView and reset the surviving
        // view model to defaults.
        rule.activityRule.scenario.recreate()
        assertWiped(webView)
        assertEquals(BrowserViewState(), vm.viewState.value)
    }

    @Test
    fun bannerWithoutVpn() {
        // Robolectric's default network has no VPN transport, so the screen shows the insecure
        // banner.
        rule.onNodeWithText("You Do Not Have A Secure Connection").assertIsDisplayed()
        rule.onNodeWithContentDescription("Not secure").assertIsDisplayed()
        rule.onNodeWithText("Start Browsing").performClick()
        rule.onNodeWithText("Connect").performClick()
        // Connect must start the system VPN settings screen.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun bannerWithVpn() {
        val connectivity = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // This marks the active network as a VPN; recreate follows because MainActivity reads the
        // flag only in onCreate.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("You Have A Secure Connection").assertIsDisplayed()
        // A secure connection hides the Connect button.
        rule.onNodeWithText("Connect").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "+night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun introTakesTheDarkPalette() {
        // Night mode makes the system report a dark theme, and native graphics are needed for
        // captureToImage to return real pixels.
        val image = rule.onRoot().captureToImage().asAndroidBitmap()
        // The test expects the pixel near the bottom-left corner to use the dark palette's colour.
        assertEquals(Color(0xFF0F0F10).toArgb(), image.getPixel(2, image.height - 2))
    }
}
