/*
 * Hosts the app's only Compose screen. It checks once, at creation, whether the active network
 * runs through a VPN, and hands that flag to BrowserScreen inside the app theme. BrowserScreen
 * also gets two callbacks: one closes the activity, the other opens the system VPN settings.
 */
package com.talrirel.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.talrirel.android.screens.browser.BrowserScreen
import com.talrirel.android.ui.theme.TalriRelTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The connection counts as secure while the active network runs through a VPN.
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The flag is read only in onCreate, so the banner follows a network change only after the
        // activity is recreated; missing capabilities give false.
        val isSecure = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        setContent {
            TalriRelTheme {
                BrowserScreen(
                    onBack = { finish() },
                    isSecure = isSecure,
                    onConnectClick = { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
                )
            }
        }
    }
}
