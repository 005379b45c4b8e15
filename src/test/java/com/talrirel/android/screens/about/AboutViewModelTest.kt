/*
 * Checks that AboutViewModel's state follows a flow of splash models. A full model fills every
 * field and both links. Null leaves the earlier state and links untouched. A model without email
 * or account shows "--" for those fields and drops remainTitle.
 */
package com.talrirel.android.screens.about

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talrirel.android.domain.AccountModel
import com.talrirel.android.domain.SplashModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AboutViewModelTest {
    @Test
    fun stateFollowsSplashModels() {
        val full = SplashModel("https://p", "https://t", "a@b.c", AccountModel("ann", "30 days"))
        // A StateFlow skips values equal to its current one, so each emit here differs from the
        // last.
        val models = MutableStateFlow<SplashModel?>(null)
        val vm = AboutViewModel(models)
        fun emit(model: SplashModel?) {
            models.value = model
            // Collection runs on the main looper, so idling it lets the view model take each value
            // before the checks.
            shadowOf(Looper.getMainLooper()).idle()
        }
        emit(full)
        // The version name is the same in every expected state, whatever the model holds.
        val fullState = AboutViewState("a@b.c", "ann", "3.4.3", "30 days")
        assertEquals(fullState, vm.viewState.value)
        assertEquals("https://p" to "https://t", vm.privacyPolicyLink to vm.termOfUseLink)
        emit(null)
        assertEquals(fullState, vm.viewState.value)
        assertEquals("https://p", vm.privacyPolicyLink)
        emit(SplashModel("https://p2", "https://t2", null, null))
        assertEquals(AboutViewState("--", "--", "3.4.3", null), vm.viewState.value)
        assertEquals("https://p2" to "https://t2", vm.privacyPolicyLink to vm.termOfUseLink)
    }
}
