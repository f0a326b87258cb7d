package com.syriria.snaprack.android.data

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.syriria.snaprack.android.runtime.FirebaseRuntimeResolver
import kotlinx.coroutines.tasks.await

class SnapRackRepository(
    private val runtimeResolver: FirebaseRuntimeResolver,
) {
    private companion object {
        const val TAG = "SnapRackRepository"

        const val COLLECTION_USERS = "users"
        const val COLLECTION_MEMBERSHIPS = "memberships"
        const val COLLECTION_PROFILES = "profiles"
    }

    suspend fun completeGoogleSignIn(data: Intent?): Result<Unit> {
        // A null intent means the sign-in activity returned no account response, so it is reported
        // as a cancel without calling Google Sign-In.
        if (data == null) {
            return Result.failure(
                IllegalStateException("Google sign-in was canceled before the account response returned."),
            )
        }

        // Any exception from token exchange, Firebase sign-in or context setup becomes a failed
        // Result; only ApiException gets a mapped message in recoverCatching.
        return runCatching {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)
            // Firebase needs the ID token, which is present only when the options requested it
            // with requestIdToken.
            val idToken = account.idToken
                ?: error("Google sign-in did not return an ID token for Firebase.")
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            val authResult = auth.signInWithCredential(credential).await()
            val user = requireNotNull(authResult.user) { "Google sign-in did not return a Firebase user." }

            ensureOperationalContext(user.uid, user.email, user.displayName)
        }.recoverCatching { error ->
            when (error) {
                is ApiException -> {
                    val detail = when (error.statusCode) {
                        GoogleSignInStatusCodes.DEVELOPER_ERROR ->
                            "Google sign-in is not configured correctly for this build."
                        GoogleSignInStatusCodes.NETWORK_ERROR ->
                            "Google sign-in needs a network connection. Check connectivity and try again."
                        GoogleSignInStatusCodes.SIGN_IN_CANCELLED ->
                            "Google sign-in was canceled."
                        GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS ->
                            "Google sign-in is already in progress."
                        GoogleSignInStatusCodes.INTERNAL_ERROR ->
                            "Google sign-in could not be completed right now. Please try again."
                        else -> "Google sign-in could not be completed. Please try again."
                    }
                    Log.e(
                        TAG,
                        "Google sign-in failed for ${runtimeResolver.currentMetadata().installIdentifier} with status ${error.statusCode}: ${error.message}",
                        error,
                    )
                    // The user-facing detail replaces the raw ApiException message, while the
                    // original stays attached as the cause and in the log above.
                    throw IllegalStateException(detail, error)
                }
                else -> throw error
            }
        }
    }

    /**
     * Requests email and an ID token for the given web client ID, which the Firebase credential
     * exchange in completeGoogleSignIn depends on.
     */
    private fun buildGoogleSignInOptions(webClientId: String): GoogleSignInOptions {
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(webClientId)
            .build()
    }

    suspend fun signInWithMicrosoft(activity: Activity): Result<Unit> {
        val provider = OAuthProvider.newBuilder("microsoft.com").apply {
            scopes = listOf("openid", "profile", "email")
            // select_account makes Microsoft show the account chooser even when one account is
            // already signed in.
            addCustomParameter("prompt", "select_account")
        }.build()

        return runCatching {
            // Reuse a pending provider sign-in before starting a new one.
            val authResult = (auth.pendingAuthResult
                ?: auth.startActivityForSignInWithProvider(activity, provider)).await()
            val user = requireNotNull(authResult.user) { "Microsoft sign-in did not return a Firebase user." }
            ensureOperationalContext(user.uid, user.email, user.displayName)
        }.recoverCatching { error ->
            val message = error.message?.lowercase().orEmpty()
            // Provider-disabled errors are recognised only by words in the lowercased message, so
            // a differently worded message falls through to the generic failure below.
            if (message.contains("provider") &&
                (message.contains("disabled") || message.contains("not enabled") || message.contains("not configured"))
            ) {
                throw IllegalStateException("Microsoft sign-in is unavailable.", error)
            }
            throw IllegalStateException(error.message ?: "Microsoft sign-in failed.", error)
        }
    }

    suspend fun switchActiveCompany(companyId: String): Result<Unit> {
        return runCatching {
            val uid = auth.currentUser?.uid ?: error("Sign in is required before switching companies.")
            // The membership lookup both confirms the user belongs to the company and supplies the
            // company name written below; with no match, nothing is written.
            val membership = getFirestore()
                .collection(COLLECTION_MEMBERSHIPS)
                .whereEqualTo("userId", uid)
                .whereEqualTo("companyId", companyId)
                .limit(1)
                .get()
                .await()
                .documents
                .firstOrNull()
                ?.toCompanyMembership()
                ?: error("No active membership exists for the selected company.")

            // Rollout flags are ensured before the active company changes, so the switch does not
            // complete for a company without them.
            ensureDefaultRolloutFlags(companyId)
            // Both users and profiles documents get the same active company, merged so other
            // fields stay; the two writes are separate, so a failure after the first leaves them
            // out of step.
            getFirestore()
                .collection(COLLECTION_USERS)
                .document(uid)
                .set(
                    mapOf(
                        "activeCompanyId" to membership.companyId,
                        "activeCompanyName" to membership.companyName,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                    SetOptions.merge(),
                )
                .await()
            getFirestore()
                .collection(COLLECTION_PROFILES)
                .document(uid)
                .set(
                    mapOf(
                        "activeCompanyId" to membership.companyId,
                        "activeCompanyName" to membership.companyName,
                        "updatedTimestamp" to FieldValue.serverTimestamp(),
                    ),
                    SetOptions.merge(),
                )
                .await()
        }
    }

}
