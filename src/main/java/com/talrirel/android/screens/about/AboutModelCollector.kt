/*
 * Copies each non-null SplashModel into AboutViewModel. It stores the two legal links on the view
 * model and republishes the current view state with the email, user name, version and remaining
 * title filled in.
 */
package com.talrirel.android.screens.about

import com.talrirel.android.domain.SplashModel
import kotlinx.coroutines.flow.FlowCollector

internal class AboutModelCollector(private val viewModel: AboutViewModel) : FlowCollector<SplashModel?> {
    override suspend fun emit(value: SplashModel?) {
        // A null emission is ignored, so the screen keeps its previous state.
        if (value != null) {
            viewModel.privacyPolicyLink = value.privacyPolicyLink
            viewModel.termOfUseLink = value.termsAndConditionsLink

            // Copying from the current state keeps every field this collector does not set.
            val viewState = viewModel.viewState.value

            viewModel.publishViewState(viewState.copy(
                    email = value.email ?: "--",
                    userName = value.account?.userName ?: "--",
                    versionName = "3.4.3",
                    remainTitle = value.account?.remainTitle))
        }
    }
}
