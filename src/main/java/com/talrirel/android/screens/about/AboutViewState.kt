/*
 * What the About screen shows; only remainTitle may be null.
 */
package com.talrirel.android.screens.about

data class AboutViewState(
    val email: String = "",
    val userName: String = "",
    val versionName: String = "",
    val remainTitle: String? = null,
)
