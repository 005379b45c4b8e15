package com.talrirel.android.viewModel

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The ViewModel of the current ViewModelStoreOwner, made by [create] the first time, so it lives as
 * long as that owner.
 */
@Composable
inline fun <reified VM : ViewModel> viewModelByFactory(noinline create: () -> VM): VM =
    viewModel { create() }
