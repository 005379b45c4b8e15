/*
 * Holds the browser screen's fixed pieces of UI as composable lambda values: the URL field hint,
 * toolbar icons, a preview entry and two button labels. Because they are stored vals in an object,
 * each lambda is created once and the same instance is passed on every use.
 */
package com.talrirel.android.screens.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talrirel.android.R

object BrowserScreenComposables {
    val EnterUrlHint: @Composable () -> Unit = {
        Text("Enter URL or search")
    }

    val SearchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = "Search")
    }

    val BackIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
    }

    val ForwardIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowForward, contentDescription = "Forward")
    }

    val RefreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
    }

    /**
     * The close action is drawn with the Delete icon, with "Close" as its accessibility label.
     */
    val CloseIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = "Close")
    }

    /**
     * Calls BrowserScreen with no arguments.
     */
    val BrowserScreenPreview: @Composable () -> Unit = {
        BrowserScreen()
    }

    /**
     * The RowScope receiver lets this label be passed straight in as a Material3 button's content,
     * which places the icon and text side by side.
     */
    val ConnectButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_connect_plug),
            contentDescription = "Connect"
        )
        Text("Connect")
    }

    /**
     * Text only, larger and in medium weight, unlike the icon-and-text Connect label.
     */
    val StartBrowsingButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Start Browsing",
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
