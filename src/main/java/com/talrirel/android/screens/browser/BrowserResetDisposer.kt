/*
 * Compose effect cleanup that sends OnReset to BrowserViewModel when its effect leaves
 * composition.
 */
package com.talrirel.android.screens.browser

import androidx.compose.runtime.DisposableEffectResult

internal class BrowserResetDisposer(
    private val vm: BrowserViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        vm.sendIntent(BrowserIntent.OnReset)
    }
}
