/*
 * String route names for the welcome, sign-in, sign-up, password, description and terms screens;
 * the object is private, so only this file can use them.
 */
package com.syriria.snaprack.android.ui

private object AuthRoutes {
    const val Welcome = "welcome"
    const val SignIn = "sign_in"
    const val SignUp = "sign_up"
    const val ForgotPassword = "forgot_password"
    const val Description = "description"
    const val TermsSignIn = "terms_sign_in"
    const val TermsSignUp = "terms_sign_up"
}
