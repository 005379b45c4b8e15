/*
 * Plain data for the About screen, where the email and account may be absent.
 */
package com.talrirel.android.domain

data class SplashModel(
    val privacyPolicyLink: String,
    val termsAndConditionsLink: String,
    val email: String?,
    val account: AccountModel?,
)

data class AccountModel(
    val userName: String?,
    val remainTitle: String?,
)
