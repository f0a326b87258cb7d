package com.syriria.snaprack.android.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.firestore.FieldValue
import com.syriria.snaprack.android.runtime.FirebaseRuntimeResolver
import java.util.Date
import kotlinx.coroutines.tasks.await

class SnapRackRepository(
    private val appContext: Context,
    private val runtimeResolver: FirebaseRuntimeResolver,
) {
    /**
     * Any failure, including missing sign-in, comes back as a failed Result instead of a thrown
     * exception.
     */
    suspend fun createInvoice(invoice: InvoiceDraft): Result<Unit> = runCatching {
        val currentUser = getAuth().currentUser ?: error("Sign in is required before creating invoices.")
        val profileSnap = getFirestore().collection("profiles").document(currentUser.uid).get().await()
        // Either field may be null; the invoice is still created and stores the nulls as they are.
        val companyId = profileSnap.getString("activeCompanyId")
        val companyName = profileSnap.getString("activeCompanyName")
        // Reserved before the invoice document exists, so number and numberSeq are fixed for the
        // PDF and the stored record alike.
        val slot = reserveInvoiceSlot(currentUser.uid)
        val invoiceRef = getFirestore().collection("trackedInvoices").document()
        val createdAt = Date()
        // PDF failure is swallowed so the invoice is still saved; the document id is taken before
        // the write so the PDF can reference it.
        val generatedPdfUrl = runCatching {
            generateInvoicePdfUrl(
                invoiceId = invoiceRef.id,
                number = slot.number,
                numberSeq = slot.numberSeq,
                createdAt = createdAt,
                invoice = invoice,
            )
        }.getOrNull()
        // A failed PDF generation falls back to the draft's own URL, then to a placeholder.
        val resolvedPdfUrl = generatedPdfUrl ?: invoice.pdfUrl ?: "#"
        val lines = invoice.lines.map { line ->
            mapOf(
                "itemId" to line.itemId,
                "nameSnapshot" to line.nameSnapshot,
                "units" to line.units,
                "price" to line.price,
                "multiplier" to mapOf(
                    "baseUnit" to line.multiplier.baseUnit,
                    "factor" to line.multiplier.factor,
                ),
                "countingMode" to line.countingMode,
            )
        }
        // Written only after a number slot is reserved, so a failure here leaves that slot
        // consumed with no invoice document holding it.
        invoiceRef.set(
            mapOf(
                "locationId" to invoice.locationId,
                "locationName" to invoice.locationName,
                "subtotal" to invoice.subtotal,
                "pdfURL" to resolvedPdfUrl,
                "kind" to invoice.kind,
                "lines" to lines,
                "number" to slot.number,
                "numberSeq" to slot.numberSeq,
                "createdBy" to currentUser.uid,
                "companyId" to companyId,
                "companyName" to companyName,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        ).await()
        // Runs after the invoice write, so a price-save failure surfaces as an error although the
        // invoice exists.
        saveLocationItemPrices(invoice.locationId, invoice.lines)
        // Presence is updated only for a non-blank active company, and its failure rethrows,
        // failing the whole call even though the invoice is already saved.
        companyId?.takeIf { it.isNotBlank() }?.let { resolvedCompanyId ->
            upsertFleetPresenceFromLocation(
                uid = currentUser.uid,
                companyId = resolvedCompanyId,
                locationId = invoice.locationId,
                locationName = invoice.locationName,
                sourceType = "invoice_checkin",
                platform = "android",
            ).getOrThrow()
        }
    }

    suspend fun signOut() {
        // Firebase sign-out comes first, so the user is signed out even if clearing provider state
        // below fails.
        getAuth().signOut()

        val webClientId = resolveDefaultWebClientId(appContext)
        // Without a web client id no Google client can be built, so that step is skipped rather
        // than failing sign-out.
        if (!webClientId.isNullOrBlank()) {
            runCatching {
                GoogleSignIn.getClient(appContext, buildGoogleSignInOptions(webClientId))
                    .signOut()
                    .await()
            }.onFailure { error ->
                Log.w("SnapRackRepository", "Failed to clear Google sign-in state after sign-out.", error)
            }
        }

        // Failures are only logged; sign-out never throws from provider cleanup.
        runCatching {
            CredentialManager.create(appContext)
                .clearCredentialState(ClearCredentialStateRequest())
        }.onFailure { error ->
            Log.w("SnapRackRepository", "Failed to clear credential provider state after sign-out.", error)
        }
    }

    private suspend fun currentCompanyScope(): CurrentCompanyScope {
        val currentUser = getAuth().currentUser ?: error("Sign in is required before using company-scoped data.")
        val profileSnap = getFirestore().collection("profiles").document(currentUser.uid).get().await()
        // A blank id counts as missing, unlike createInvoice, which tolerates no company.
        val companyId = profileSnap.getString("activeCompanyId")?.takeIf { it.isNotBlank() }
            ?: error("An active company is required before editing records.")
        return CurrentCompanyScope(
            companyId = companyId,
            companyName = profileSnap.getString("activeCompanyName"),
        )
    }

    fun buildGoogleSignInIntent(activity: Activity): Result<Intent> {
        val webClientId = resolveDefaultWebClientId(activity)
        // A blank id is not rejected here, unlike in signOut.
        if (webClientId == null) {
            Log.e(
                "SnapRackRepository",
                "Google sign-in is unavailable because default_web_client_id is missing for ${runtimeResolver.currentMetadata().installIdentifier}.",
            )
            return Result.failure(
                IllegalStateException("Google sign-in is not available in this build right now."),
            )
        }

        // Client construction can throw on some devices; it is turned into a failed Result with a
        // user-facing message.
        return try {
            Result.success(
                GoogleSignIn.getClient(activity, buildGoogleSignInOptions(webClientId))
                    .signInIntent,
            )
        } catch (error: Throwable) {
            Log.e(
                "SnapRackRepository",
                "Failed to build Google sign-in intent for ${runtimeResolver.currentMetadata().installIdentifier}: ${error.message}",
                error,
            )
            Result.failure(
                IllegalStateException("Google sign-in could not be started on this device. Please try again.", error),
            )
        }
    }
}
