package com.syriria.snaprack.android.data

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.syriria.snaprack.android.runtime.FirebaseRuntimeResolver
import com.syriria.snaprack.android.runtime.RuntimeEnvironmentStore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class SnapRackRepository(
    context: Context,
    environmentStore: RuntimeEnvironmentStore,
) {
    /**
     * Only the application context is kept, so the repository never pins an Activity that created
     * it.
     */
    private val appContext: Context = context.applicationContext
    private val runtimeResolver = FirebaseRuntimeResolver(appContext, environmentStore)

    /**
     * Local catalogue of flag keys with display text; keys must match the key field used by stored
     * rollout flag documents.
     */
    private val defaultRolloutFlags = listOf(
        DefaultRolloutFlag(
            "ai-rack-summary",
            "AI Rack Summary",
            "Generates timeline summaries for captured rack snapshots.",
        ),
        DefaultRolloutFlag(
            "ai-rack-recommendations",
            "AI Rack Recommendations",
            "Surfaces experimental AI recommendations next to rack history.",
        ),
    )

    /**
     * The listener is registered in the collector's scope on each collection; Firebase invokes it
     * once on registration with the current user, so collectors get an initial value (null when
     * signed out) without waiting for a change.
     */
    val authState: Flow<AuthUser?> = callbackFlow {
        val listener = FirebaseAuth.AuthStateListener { auth ->
            trySend(
                auth.currentUser?.let { user ->
                    AuthUser(
                        uid = user.uid,
                        email = user.email,
                        displayName = user.displayName,
                        photoUrl = user.photoUrl?.toString(),
                    )
                },
            )
        }
        auth.addAuthStateListener(listener)
        // Removing the listener when the collector cancels keeps the auth instance from holding a
        // reference to a closed channel.
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    /**
     * Resolved on every access rather than cached, so each new flow collection uses whatever
     * instance the runtime resolver returns at that moment.
     */
    private val auth: FirebaseAuth
        get() = runtimeResolver.auth()

    internal val firestore: FirebaseFirestore
        get() = runtimeResolver.firestore()

    fun observeProfile(uid: String): Flow<UserProfile?> = callbackFlow {
        val document = firestore
            .collection(COLLECTION_PROFILES)
            .document(uid)
        val registration = document.addSnapshotListener { snapshot, error ->
            if (error != null) {
                // A listener error ends the flow with that exception; Firestore does not deliver
                // further snapshots after an error, so collectors must re-collect to resume.
                close(error)
                return@addSnapshotListener
            }
            // A null snapshot emits null, the same value a signed-out or missing profile produces,
            // so consumers cannot tell the two apart.
            trySend(snapshot?.toUserProfile(uidFallback = uid))
        }
        awaitClose { registration.remove() }
    }

    fun observeMemberships(uid: String): Flow<List<CompanyMembership>> = callbackFlow {
        val query = firestore
            .collection(COLLECTION_MEMBERSHIPS)
            .whereEqualTo("userId", uid)
        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            // Documents that fail to map are dropped silently, so a malformed membership shrinks
            // the list instead of failing the flow.
            trySend((snapshot?.documents.orEmpty()).mapNotNull { it.toCompanyMembership() }
                .sortedBy { it.companyName })
        }
        awaitClose { registration.remove() }
    }

    fun observeCompanyMemberships(companyId: String): Flow<List<CompanyMembership>> = callbackFlow {
        val query = firestore
            .collection(COLLECTION_MEMBERSHIPS)
            .whereEqualTo("companyId", companyId)
        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            trySend((snapshot?.documents.orEmpty()).mapNotNull { it.toCompanyMembership() }
                .sortedBy { it.companyName })
        }
        awaitClose { registration.remove() }
    }

    /**
     * Matching on both fields means Firestore may require a composite index for this query.
     */
    fun observePendingInvites(companyId: String): Flow<List<CompanyInvite>> = callbackFlow {
        // Status is compared against the enum name, so stored values must use the exact constant
        // spelling.
        val query = firestore
            .collection(COLLECTION_COMPANY_INVITES)
            .whereEqualTo("companyId", companyId)
            .whereEqualTo("status", InvitationStatus.PENDING.name)
        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            trySend((snapshot?.documents.orEmpty()).mapNotNull { it.toCompanyInvite() }
                .sortedBy { it.email })
        }
        awaitClose { registration.remove() }
    }

    fun observeRolloutFlags(companyId: String): Flow<List<RolloutFlagSetting>> = callbackFlow {
        val query = firestore
            .collection(COLLECTION_ROLLOUT_FLAGS)
            .whereEqualTo("companyId", companyId)
        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            trySend(
                (snapshot?.documents.orEmpty())
                    .mapNotNull { it.toRolloutFlagSetting() }
                    .sortedBy { it.key },
            )
        }
        awaitClose { registration.remove() }
    }

    fun observeRackSnapshots(companyId: String): Flow<List<RackSnapshot>> = callbackFlow {
        val query = firestore
            .collection(COLLECTION_RACK_SNAPSHOTS)
            .whereEqualTo("companyId", companyId)
        val registration = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            // Newest snapshots first
            trySend(
                (snapshot?.documents.orEmpty())
                    .mapNotNull { it.toRackSnapshot() }
                    .sortedByDescending { it.capturedAtMillis },
            )
        }
        awaitClose { registration.remove() }
    }

    private companion object {
        private const val TAG = "SnapRackRepository"
        private const val COLLECTION_USERS = "users"
        private const val COLLECTION_PROFILES = "profiles"
        private const val COLLECTION_MEMBERSHIPS = "memberships"
        private const val COLLECTION_COMPANY_INVITES = "companyInvites"
        private const val COLLECTION_ROLLOUT_FLAGS = "rolloutFlags"
        private const val COLLECTION_ROLLOUT_EVENTS = "rolloutEvents"
        private const val COLLECTION_USER_ACTION_EVENTS = "userActionEvents"
        private const val COLLECTION_COMPANIES = "companies"
        private const val COLLECTION_COUNTERS = "counters"
        private const val COLLECTION_ITEMS = "trackedItems"
        private const val SUBCOLLECTION_ITEM_PRICES = "itemPrices"
        private const val COLLECTION_LOCATIONS = "trackedLocations"
        private const val COLLECTION_INVOICES = "trackedInvoices"
        private const val COLLECTION_FLEET_PRESENCE = "fleetPresence"
        private const val COLLECTION_RACK_SNAPSHOTS = "rackSnapshots"
        private const val SHARED_QA_COMPANY_ID = "qa-company"
        private const val SHARED_QA_COMPANY_NAME = "Demo Vending Supply"
        private const val SHARED_QA_MANAGER_UID = "qa-manager"
        private const val SHARED_QA_MANAGER_EMAIL = "qa.manager@demo.example"
    }

    private data class DefaultRolloutFlag(
        val key: String,
        val title: String,
        val description: String,
    )
}
