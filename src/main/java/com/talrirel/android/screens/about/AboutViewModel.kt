/*
 * Holds the About screen's state, fed by a flow of SplashModel values. Collection starts in init
 * inside viewModelScope, so it stops when the view model is cleared. AboutModelCollector receives
 * the view model itself, and publishViewState plus the two public link fields are how its results
 * become visible.
 */
package com.talrirel.android.screens.about

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrirel.android.domain.SplashModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class AboutViewModel(splashModels: Flow<SplashModel?>) : ViewModel() {
    var privacyPolicyLink: String = ""
    var termOfUseLink: String = ""

    private val _viewState = mutableStateOf(AboutViewState())
    val viewState: State<AboutViewState> = _viewState

    init {
        viewModelScope.launch { splashModels.collect(AboutModelCollector(this@AboutViewModel)) }
    }

    fun publishViewState(state: AboutViewState) {
        _viewState.value = state
    }
}
