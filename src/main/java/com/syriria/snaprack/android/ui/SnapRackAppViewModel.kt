/*
 * Connects the app's screens to the repository: it exposes live data as StateFlows, turns user
 * actions into repository calls with status messages, and manages the terms flag and the switch of
 * runtime environment. Data flows in a chain: the auth state drives the profile, and the profile's
 * active company id drives every company-scoped list, so signing out or switching company clears
 * or reloads each list. Writes go through launchAuth or launchMutation, which set a busy flag, run
 * the call, publish a notice and clear the flag; most mutations then call recordAction, which adds
 * an event to the timeline. The user's action timeline feeds computeNextActionSuggestion. A hidden
 * tap sequence unlocks a dialog for changing the runtime environment, which signs out, saves the
 * choice and restarts the app.
 */
package com.syriria.snaprack.android.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syriria.snaprack.android.data.AuthUser
import com.syriria.snaprack.android.data.CompanyInvite
import com.syriria.snaprack.android.data.CompanyMembership
import com.syriria.snaprack.android.data.DriverActivitySummary
import com.syriria.snaprack.android.data.FeatureFlag
import com.syriria.snaprack.android.data.FleetPresenceRecord
import com.syriria.snaprack.android.data.Invoice
import com.syriria.snaprack.android.data.InvoiceDraft
import com.syriria.snaprack.android.data.Item
import com.syriria.snaprack.android.data.ItemDraft
import com.syriria.snaprack.android.data.ItemImportResult
import com.syriria.snaprack.android.data.ItemIntakeAnalysis
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.LocationImportResult
import com.syriria.snaprack.android.data.LocationIntakeAnalysis
import com.syriria.snaprack.android.data.MessageThread
import com.syriria.snaprack.android.data.NextActionSuggestion
import com.syriria.snaprack.android.data.RackSnapshot
import com.syriria.snaprack.android.data.RackSnapshotPhoto
import com.syriria.snaprack.android.data.RolloutFlagSetting
import com.syriria.snaprack.android.data.SnapRackRepository
import com.syriria.snaprack.android.data.UserActionEvent
import com.syriria.snaprack.android.data.UserActionEventDraft
import com.syriria.snaprack.android.data.UserProfile
import com.syriria.snaprack.android.runtime.FirebaseRuntimeResolver
import com.syriria.snaprack.android.runtime.RuntimeEnvironment
import com.syriria.snaprack.android.runtime.RuntimeEnvironmentMetadata
import com.syriria.snaprack.android.runtime.RuntimeEnvironmentStore
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

class SnapRackAppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One store instance is handed to both the resolver and the repository, so both read the same
     * saved environment choice.
     */
    private val runtimeEnvironmentStore = RuntimeEnvironmentStore(application)
    private val runtimeResolver = FirebaseRuntimeResolver(application, runtimeEnvironmentStore)

    internal val repository = SnapRackRepository(
        runtimeEnvironmentStore = runtimeEnvironmentStore,
        context = application
    )
    /**
     * This preferences file holds only the terms acceptance keys defined in the companion object.
     */
    private val preferences =
        application.getSharedPreferences(TERMS_PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a short gap such as a configuration change does not restart
     * observation. The flow starts at null until the repository emits.
     */
    val authUser: StateFlow<AuthUser?> = repository.authState.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = null
    )

    /**
     * transformLatest cancels the previous profile observation whenever the user changes, so a new
     * sign-in never receives the old user's profile updates. A null user emits null straight away.
     */
    val profile: StateFlow<UserProfile?> = authUser.transformLatest { user ->
        if (user == null) {
            emit(null)
        } else {
            emitAll(repository.observeProfile(user.uid))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Follows the same pattern as profile: it is keyed by user id, and a null user gives an empty
     * list.
     */
    val memberships: StateFlow<List<CompanyMembership>> = authUser.transformLatest { user ->
        if (user == null) {
            emit(emptyList())
        } else {
            emitAll(repository.observeMemberships(user.uid))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Keyed by the profile's active company rather than the user. When a profile exists but has no
     * active company, the id is sent as an empty string instead of giving an empty list.
     */
    val companyMemberships: StateFlow<List<CompanyMembership>> = profile.transformLatest { current ->
        if (current == null) {
            emit(emptyList())
        } else {
            emitAll(repository.observeCompanyMemberships(current.activeCompanyId.orEmpty()))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A profile without an active company yields no invites, because invites are looked up by
     * company.
     */
    val pendingInvites: StateFlow<List<CompanyInvite>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId.isNullOrBlank()) {
                emit(emptyList())
            } else {
                emitAll(repository.observePendingInvites(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Only a null company id short-circuits to an empty list here. A blank id is still passed to
     * the repository, unlike pendingInvites. The same holds for each company-scoped list below.
     */
    val items: StateFlow<List<Item>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeItems(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val locations: StateFlow<List<Location>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeLocations(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val invoices: StateFlow<List<Invoice>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeInvoices(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val rolloutFlags: StateFlow<List<RolloutFlagSetting>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeRolloutFlags(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val rackSnapshots: StateFlow<List<RackSnapshot>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeRackSnapshots(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val driverActivity: StateFlow<List<DriverActivitySummary>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeDriverActivity(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val fleetPresence: StateFlow<List<FleetPresenceRecord>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeFleetPresence(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val companyActionTimeline: StateFlow<List<UserActionEvent>> = profile
        .transformLatest { current ->
            val companyId = current?.activeCompanyId
            if (companyId == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeCompanyActionTimeline(companyId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * combine emits a new pair whenever either the auth user or the profile changes, and
     * transformLatest then replaces the running observation. Both a user and an active company are
     * needed before the timeline is observed.
     */
    val actionTimeline: StateFlow<List<UserActionEvent>> = combine(authUser, profile) { user, current -> user to current }
        .transformLatest { (user, current) ->
            val companyId = current?.activeCompanyId
            if (user == null || companyId == null) {
                emit(emptyList())
            } else {
                emitAll(
                    repository.observeUserActionTimeline(
                        companyId = companyId,
                        userId = user.uid
                    )
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The suggestion is recomputed from the whole timeline each time it emits. It stays null when
     * computeNextActionSuggestion finds too little history.
     */
    val nextActionSuggestion: StateFlow<NextActionSuggestion?> = actionTimeline
        .map { timeline -> computeNextActionSuggestion(timeline) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * These flags live only in memory. Each new view model starts with both disabled, and toggling
     * them is never persisted.
     */
    private val initialFlags = listOf(
        FeatureFlag("featureA", "Feature A", false),
        FeatureFlag("featureB", "Feature B", false)
    )

    val featureFlags = MutableStateFlow(initialFlags)
    val notice = MutableStateFlow<String?>(null)
    val authBusy = MutableStateFlow(false)
    val mutationBusy = MutableStateFlow(false)
    /**
     * The terms state is seeded from preferences when the view model is built. After that,
     * acceptTerms keeps the flow and the stored values in step.
     */
    val termsAccepted = MutableStateFlow(preferences.getBoolean(TERMS_ACCEPTED_KEY, false))
    val termsAcceptedAt = MutableStateFlow(preferences.getString(TERMS_ACCEPTED_AT_KEY, null))
    /**
     * These three flows are read from the resolver once at construction. Only
     * applyRuntimeEnvironment refreshes them afterwards.
     */
    val runtimeEnvironment = MutableStateFlow(runtimeResolver.currentEnvironment())
    val runtimeEnvironmentMetadata = MutableStateFlow(runtimeResolver.currentMetadata())
    val allowedRuntimeEnvironments = MutableStateFlow(runtimeResolver.allowedRuntimeEnvironments())
    val hiddenDebugArmed = MutableStateFlow(false)
    val showRuntimeEnvironmentDialog = MutableStateFlow(false)
    val messages = MutableStateFlow<List<MessageThread>>(emptyList())

    /**
     * Plain fields, not flows, because only registerHiddenDebugTap reads them. A start time of
     * zero makes the first tap always count as the start of a new sequence.
     */
    private var hiddenDebugTapCount = 0
    private var lastHiddenDebugTapAtMs = 0L

    fun signIn(email: String, password: String) {
        launchAuth("Signed in.") {
            // getOrThrow turns a failed Result into an exception, so launchAuth's onFailure branch
            // shows the error message instead of the success text.
            repository.signIn(email, password).getOrThrow()
        }
    }

    fun signUp(firstName: String, lastName: String, email: String, password: String) {
        launchAuth("Account created.") {
            repository.signUp(firstName, lastName, email, password).getOrThrow()
        }
    }

    fun sendPasswordReset(email: String) {
        launchAuth("Password reset email sent.") {
            repository.sendPasswordReset(email).getOrThrow()
        }
    }

    /**
     * The return inside getOrElse leaves prepareGoogleSignIn itself, because getOrElse is inline.
     * The caller gets null and the notice explains why.
     */
    fun prepareGoogleSignIn(activity: Activity): Intent? {
        return repository.buildGoogleSignInIntent(activity).getOrElse { throwable ->
            notice.value = throwable.message ?: "Google sign-in could not be started."
            return null
        }
    }

    fun completeGoogleSignIn(data: Intent?) {
        launchAuth("Signed in with Google.") {
            repository.completeGoogleSignIn(data).getOrThrow()
        }
    }

    /**
     * Signing out clears the auth flow, which cascades through transformLatest: profile becomes
     * null and every company list empties.
     */
    fun signOut() {
        viewModelScope.launch {
            repository.signOut()
            notice.value = "Signed out."
        }
    }

    fun createItem(item: ItemDraft) {
        launchMutation("Item created.") {
            // The write happens before recordAction. If recording fails afterwards, its exception
            // also ends this block, so the notice shows that error even though the item was
            // already created.
            repository.createItem(item).getOrThrow()
            // hasCode is true when any code field is non-null, even if that code is blank.
            recordAction(
                actionType = "item.create",
                surface = "entities.items",
                metadata = mapOf(
                    "name" to item.name,
                    "hasImage" to (!item.itemImageUrl.isNullOrBlank()).toString(),
                    "hasCode" to (item.upc != null || item.gtin != null || item.internalCode != null).toString()
                )
            )
        }
    }

    fun updateItem(id: String, item: ItemDraft) {
        launchMutation("Item updated.") {
            repository.updateItem(id, item).getOrThrow()
            recordAction(
                actionType = "item.update",
                surface = "entities.items",
                metadata = mapOf(
                    "itemId" to id,
                    "name" to item.name
                )
            )
        }
    }

    fun deleteItem(id: String) {
        launchMutation("Item deleted.") {
            repository.deleteItem(id).getOrThrow()
            recordAction(
                actionType = "item.delete",
                surface = "entities.items",
                metadata = mapOf("itemId" to id)
            )
        }
    }

    /**
     * The analysis runs in the view model scope but leaves busy flags and notices untouched. The
     * result goes straight to onComplete, success or failure.
     */
    fun analyzeItemImage(
        imageBytes: ByteArray,
        onComplete: (Result<ItemIntakeAnalysis>) -> Unit
    ) {
        viewModelScope.launch {
            onComplete(repository.analyzeItemImage(imageBytes))
        }
    }

    /**
     * This does not use launchMutation, because the success notice depends on the import result's
     * counts rather than fixed text. The busy flag is cleared after both outcomes, since
     * runCatching captures the exception.
     */
    fun importDetectedItems(items: List<ItemDraft>) {
        viewModelScope.launch {
            mutationBusy.value = true
            runCatching {
                val importResult = repository.importDetectedItems(items).getOrThrow()
                // candidateCount is the number of drafts submitted. createdCount and skippedCount
                // come from the repository, so for example 5 candidates might report 3 created and
                // 2 skipped.
                recordAction(
                    actionType = "item.import",
                    surface = "entities.items",
                    metadata = mapOf(
                        "candidateCount" to items.size.toString(),
                        "createdCount" to importResult.createdCount.toString(),
                        "skippedCount" to importResult.skippedCount.toString()
                    )
                )
                importResult
            }.onSuccess { result ->
                notice.value = buildItemImportNotice(result)
            }.onFailure { throwable ->
                notice.value = throwable.message ?: "Detected item import failed."
            }
            mutationBusy.value = false
        }
    }

    fun analyzeLocationsFromText(
        text: String,
        onComplete: (Result<LocationIntakeAnalysis>) -> Unit
    ) {
        viewModelScope.launch {
            onComplete(repository.analyzeLocationsFromText(text))
        }
    }

    fun analyzeLocationsFromFile(
        mimeType: String,
        fileName: String,
        fileBytes: ByteArray,
        onComplete: (Result<LocationIntakeAnalysis>) -> Unit
    ) {
        viewModelScope.launch {
            onComplete(
                repository.analyzeLocationsFromFile(
                    mimeType = mimeType,
                    fileName = fileName,
                    fileBytes = fileBytes
                )
            )
        }
    }

    /**
     * Mirrors importDetectedItems for locations, including the count-based notice and the busy
     * flag handling.
     */
    fun importDetectedLocations(locations: List<LocationDraft>) {
        viewModelScope.launch {
            mutationBusy.value = true
            runCatching {
                val importResult = repository.importDetectedLocations(locations).getOrThrow()
                recordAction(
                    actionType = "location.import",
                    surface = "entities.locations",
                    metadata = mapOf(
                        "candidateCount" to locations.size.toString(),
                        "createdCount" to importResult.createdCount.toString(),
                        "skippedCount" to importResult.skippedCount.toString()
                    )
                )
                importResult
            }.onSuccess { result ->
                notice.value = buildLocationImportNotice(result)
            }.onFailure { throwable ->
                notice.value = throwable.message ?: "Detected location import failed."
            }
            mutationBusy.value = false
        }
    }

    fun createLocation(location: LocationDraft) {
        launchMutation("Location created.") {
            repository.createLocation(location).getOrThrow()
            // No locationId is recorded because a new location's id is not returned here. Only its
            // name and whether coordinates were given are logged.
            recordAction(
                actionType = "location.create",
                locationName = location.name,
                surface = "entities.locations",
                metadata = mapOf(
                    "name" to location.name,
                    "hasCoordinates" to (location.coordinates != null).toString()
                )
            )
        }
    }

    fun updateLocation(id: String, location: LocationDraft) {
        launchMutation("Location updated.") {
            repository.updateLocation(id, location).getOrThrow()
            recordAction(
                actionType = "location.update",
                locationId = id,
                locationName = location.name,
                surface = "entities.locations",
                metadata = mapOf(
                    "locationId" to id,
                    "name" to location.name
                )
            )
        }
    }

    fun deleteLocation(id: String) {
        launchMutation("Location deleted.") {
            repository.deleteLocation(id).getOrThrow()
            recordAction(
                actionType = "location.delete",
                locationId = id,
                surface = "entities.locations",
                metadata = mapOf("locationId" to id)
            )
        }
    }

    fun createInvoice(invoice: InvoiceDraft) {
        launchMutation("Invoice created.") {
            repository.createInvoice(invoice).getOrThrow()
            // The subtotal is logged as Double.toString, so 12.5 is stored as "12.5", and the line
            // count is the size of the draft's line list.
            recordAction(
                actionType = "invoice.create",
                locationId = invoice.locationId,
                locationName = invoice.locationName,
                surface = "timeline.invoices",
                metadata = mapOf(
                    "locationId" to invoice.locationId,
                    "lineCount" to invoice.lines.size.toString(),
                    "subtotal" to invoice.subtotal.toString(),
                    "kind" to invoice.kind
                )
            )
        }
    }

    /**
     * Once the switch succeeds, the repository's profile update changes activeCompanyId, and every
     * company-scoped flow above reloads. The company id is passed explicitly to recordAction so
     * the event is filed under the new company.
     */
    fun switchActiveCompany(companyId: String) {
        launchMutation("Company context updated.") {
            repository.switchActiveCompany(companyId).getOrThrow()
            recordAction(
                actionType = "company.switch",
                companyId = companyId,
                surface = "map",
                metadata = mapOf("companyId" to companyId)
            )
        }
    }

    fun inviteCompanyMember(
        companyId: String,
        invitedEmail: String,
        role: String
    ) {
        launchMutation("Invitation created.") {
            repository.createCompanyInvite(
                companyId = companyId,
                invitedEmail = invitedEmail,
                role = role
            ).getOrThrow()
            recordAction(
                actionType = "company.invite",
                companyId = companyId,
                surface = "map",
                metadata = mapOf(
                    "companyId" to companyId,
                    "role" to role,
                    "invitedEmail" to invitedEmail.trim().lowercase(Locale.ROOT)
                )
            )
        }
    }

    fun updateRolloutFlag(
        companyId: String,
        key: String,
        status: String
    ) {
        launchMutation("Rollout flag updated.") {
            repository.updateRolloutFlag(companyId = companyId, key = key, status = status).getOrThrow()
            recordAction(
                actionType = "rollout.update",
                companyId = companyId,
                surface = "map",
                metadata = mapOf(
                    "companyId" to companyId,
                    "key" to key,
                    "status" to status
                )
            )
        }
    }

    fun createRackSnapshot(
        companyId: String,
        locationId: String?,
        locationName: String,
        photos: List<RackSnapshotPhoto>,
        operatorNote: String,
        aiSummary: String,
        aiStatus: String,
        aiConfidence: Double,
        lineageLabel: String
    ) {
        launchMutation("Rack snapshot saved.") {
            // A null locationId is sent to the repository as an empty string, while the
            // review-related fields always start empty or null for a snapshot saved from here.
            repository.createRackSnapshot(
                companyId = companyId,
                locationId = locationId.orEmpty(),
                locationName = locationName,
                photos = photos,
                operatorNote = operatorNote,
                aiSummary = aiSummary,
                aiStatus = aiStatus,
                aiConfidence = aiConfidence,
                lineageLabel = lineageLabel,
                aiSuggestionStatus = null,
                suggestedMissingItems = emptyList(),
                suggestedComment = null,
                reviewDisposition = null
            ).getOrThrow()
            recordAction(
                actionType = "rack.snapshot.create",
                companyId = companyId,
                locationName = locationName,
                surface = "timeline.validation",
                metadata = buildMap {
                    // The key is left out for a null id. A present but blank id is also dropped
                    // later, because recordAction filters out blank values.
                    if (locationId != null) {
                        put("locationId", locationId)
                    }
                    put("locationName", locationName)
                    put("photoCount", photos.size.toString())
                    put("aiStatus", aiStatus)
                    put("aiConfidence", aiConfidence.toString())
                    put("lineageLabel", lineageLabel)
                }
            )
        }
    }

    /**
     * A failed presence write becomes the notice text instead of escaping the launch.
     */
    fun updateForegroundFleetPresence(
        companyId: String,
        latitude: Double,
        longitude: Double,
        accuracyM: Double?,
        heading: Double?,
        speed: Double?,
        locationId: String? = null,
        locationName: String? = null
    ) {
        // Presence updates skip the busy flag and the success notice, and they are not recorded as
        // user actions.
        viewModelScope.launch {
            repository.upsertFleetPresence(
                companyId = companyId,
                latitude = latitude,
                longitude = longitude,
                accuracyM = accuracyM,
                sourceType = "foreground_gps",
                platform = "android",
                locationId = locationId.orEmpty(),
                locationName = locationName.orEmpty(),
                heading = heading,
                speed = speed
            ).onFailure { throwable ->
                notice.value = throwable.message ?: "Live location update failed."
            }
        }
    }

    fun loadLocationItemPrices(
        locationId: String,
        onComplete: (Result<Map<String, Double>>) -> Unit
    ) {
        viewModelScope.launch {
            onComplete(repository.fetchLocationItemPrices(locationId))
        }
    }

    /**
     * apply() writes to disk asynchronously, while the in-memory flows update at once, so the UI
     * reflects acceptance before the write finishes. The timestamp is the ISO-8601 form of
     * Instant.toString, in UTC.
     */
    fun acceptTerms() {
        val acceptedAt = Instant.now().toString()
        preferences.edit()
            .putBoolean(TERMS_ACCEPTED_KEY, true)
            .putString(TERMS_ACCEPTED_AT_KEY, acceptedAt)
            .apply()
        termsAccepted.value = true
        termsAcceptedAt.value = acceptedAt
        notice.value = "Terms accepted on this device."
    }

    /**
     * A key that matches no flag produces an equal list, and StateFlow does not emit values equal
     * to its current one.
     */
    fun toggleFeatureFlag(key: String) {
        featureFlags.value = featureFlags.value.map { flag ->
            if (flag.key == key) {
                flag.copy(enabled = !flag.enabled)
            } else {
                flag
            }
        }
    }

    fun clearNotice() {
        notice.value = null
    }

    // Seven taps, each within 2.5 s of the previous one, unlock the runtime environment dialog.
    fun registerHiddenDebugTap() {
        val now = System.currentTimeMillis()
        // Example: taps at 0 ms, 2000 ms and 5000 ms give counts 1, 2, then 1 again, because the
        // last gap is over 2500 ms. Seven taps in a row, each no more than 2500 ms apart, reach 7.
        hiddenDebugTapCount = if (now - lastHiddenDebugTapAtMs > 2_500) 1 else hiddenDebugTapCount + 1
        lastHiddenDebugTapAtMs = now
        if (hiddenDebugTapCount >= 7) {
            // The count resets so further taps begin a new sequence, but hiddenDebugArmed stays
            // true for the life of this view model.
            hiddenDebugTapCount = 0
            hiddenDebugArmed.value = true
            showRuntimeEnvironmentDialog.value = true
            notice.value = "Advanced settings unlocked."
        }
    }

    /**
     * A shake reopens the dialog only after the tap sequence has armed it. Before that, shakes do
     * nothing.
     */
    fun handleHiddenDebugShake() {
        if (hiddenDebugArmed.value) {
            showRuntimeEnvironmentDialog.value = true
        }
    }

    fun dismissRuntimeEnvironmentDialog() {
        showRuntimeEnvironmentDialog.value = false
    }

    fun runtimeMetadataFor(
        environment: RuntimeEnvironment
    ): RuntimeEnvironmentMetadata {
        return runtimeResolver.metadataFor(environment)
    }

    /**
     * The checks run in order: the build must allow the environment, it must differ from the
     * current one, and its metadata must report it available. Each failed check sets a notice and
     * returns without signing out.
     */
    fun applyRuntimeEnvironment(
        activity: Activity,
        environment: RuntimeEnvironment
    ) {
        if (!allowedRuntimeEnvironments.value.contains(environment)) {
            notice.value = runtimeResolver.metadataFor(environment).availabilityReason
                ?: "This build cannot use ${environment.label.lowercase()}."
            return
        }

        if (environment == runtimeEnvironment.value) {
            showRuntimeEnvironmentDialog.value = false
            notice.value = "${environment.label} is already active."
            return
        }

        val metadata = runtimeResolver.metadataFor(environment)
        if (!metadata.available) {
            notice.value = metadata.availabilityReason
                ?: "The ${environment.wireValue} Firebase environment is not configured."
            return
        }

        // Sign-out runs while the current environment is still active, before the new choice is
        // saved. The flows are then updated so the dialog and notice reflect the switch just
        // before the restart.
        viewModelScope.launch {
            repository.signOut()
            runtimeEnvironmentStore.write(environment)
            runtimeEnvironment.value = environment
            runtimeEnvironmentMetadata.value = metadata
            allowedRuntimeEnvironments.value = runtimeResolver.allowedRuntimeEnvironments()
            showRuntimeEnvironmentDialog.value = false
            notice.value = "Switching to ${metadata.environment.label.lowercase()}."
            restartApplication(activity)
        }
    }

    /**
     * Starting the launcher activity with CLEAR_TASK and NEW_TASK, then finishing the affinity,
     * removes the existing activities so the app starts fresh with the saved environment. If the
     * package has no launch intent, only the current activity is recreated.
     */
    private fun restartApplication(activity: Activity) {
        val launchIntent = activity.packageManager
            .getLaunchIntentForPackage(activity.packageName)

        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(launchIntent)
            activity.finishAffinity()
        } else {
            activity.recreate()
        }
    }

    /**
     * Each call starts its own coroutine. authBusy is set before the action runs and cleared after
     * either outcome, so the flag cannot stay stuck on a failure caught by runCatching.
     */
    private fun launchAuth(successMessage: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            authBusy.value = true
            runCatching { action() }
                .onSuccess {
                    notice.value = successMessage
                }
                .onFailure { throwable ->
                    notice.value = throwable.message ?: "Unexpected auth failure."
                }
            authBusy.value = false
        }
    }

    /**
     * Has the same structure as launchAuth, but uses mutationBusy and a different fallback
     * message. All concurrent mutations share that single flag.
     */
    private fun launchMutation(successMessage: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            mutationBusy.value = true
            runCatching { action() }
                .onSuccess { notice.value = successMessage }
                .onFailure { throwable ->
                    notice.value = throwable.message ?: "Unexpected runtime mutation failure."
                }
            mutationBusy.value = false
        }
    }

    /**
     * Suspends until the repository stores the event and rethrows its failure. Callers inside
     * launchMutation therefore report a recording failure as the mutation's error.
     */
    private suspend fun recordAction(
        actionType: String,
        companyId: String? = null,
        locationId: String? = null,
        locationName: String? = null,
        surface: String? = null,
        metadata: Map<String, String> = emptyMap()
    ) {
        // The company comes from the explicit argument, then the profile's active company. With
        // neither, the action is silently not recorded.
        val resolvedCompanyId = companyId ?: profile.value?.activeCompanyId ?: return
        val actor = profile.value
        // The name is chosen in this order: the trimmed first and last names joined with a space,
        // then the username, then the auth display name. For example, first "Ana " and last " "
        // give "Ana". If everything is blank, the result is null.
        val actorName = actor
            ?.let { current ->
                listOf(current.firstName.trim(), current.lastName.trim()).filter(String::isNotBlank).joinToString(" ")
                    .ifBlank { current.username.trim().ifBlank { authUser.value?.displayName?.trim().orEmpty() } }
            }
            ?.takeIf(String::isNotBlank)
            ?: authUser.value?.displayName?.trim()?.takeIf(String::isNotBlank)
        // The auth account's email is preferred over the profile's. Both are trimmed, lowercased
        // with Locale.ROOT, and discarded when blank, so the result is null if neither has one.
        val actorEmail = authUser.value?.email?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank)
            ?: actor?.email?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank)

        repository.recordUserAction(
            companyId = resolvedCompanyId,
            draft = UserActionEventDraft(
                actionType = actionType,
                locationId = locationId,
                locationName = locationName,
                surface = surface,
                userDisplayName = actorName,
                userEmail = actorEmail,
                metadata = metadata.filterValues(String::isNotBlank)
            )
        ).getOrThrow()
    }

    /**
     * Predicts the next action from first-order transitions: it looks at what followed earlier
     * occurrences of the latest action type. A match at the same location counts three times as
     * much.
     */
    internal fun computeNextActionSuggestion(events: List<UserActionEvent>): NextActionSuggestion? {
        // With fewer than three events there are at most two transitions, which is treated as too
        // little history.
        if (events.size < 3) return null

        // Transitions are counted over occurrence order (recorded events carry occurredAt, not
        // createdAt), so the order the repository delivered events in does not matter here.
        val ordered = events.sortedWith(SnapRackAppViewModelComputeNextActionSuggestionComparator())
        // The latest event is the source of the prediction. It is never counted as a transition
        // itself, because the loop stops before the last index.
        val latest = ordered.last()
        val latestActionType = latest.actionType
        // Locations are compared after trimming and lowercasing, so "Dock 1 " and "dock 1" match.
        val latestLocation = latest.locationName?.trim()?.lowercase(Locale.ROOT)

        val counts = mutableMapOf<String, Int>()
        var totalWeight = 0

        // Example: ordered events A@x, B, A@x, C, A@x. The latest is A at x. The transition at
        // index 0 gives B a weight of 3, and the one at index 2 gives C a weight of 3. The total
        // is 6.
        for (index in 0 until ordered.lastIndex) {
            val current = ordered[index]
            val next = ordered[index + 1]
            if (current.actionType != latestActionType) continue
            val currentLocation = current.locationName?.trim()?.lowercase(Locale.ROOT)
            // A weight of 3 applies only when the latest event has a non-blank location and the
            // earlier event has the same normalized location. Otherwise, including when the latest
            // has no location, the weight is 1.
            val weight = if (!latestLocation.isNullOrBlank() && latestLocation == currentLocation) 3 else 1
            counts[next.actionType] = (counts[next.actionType] ?: 0) + weight
            totalWeight += weight
        }

        // Zero means the latest action type never appeared earlier with a successor, so there is
        // nothing to predict.
        if (totalWeight == 0) return null
        // counts is a LinkedHashMap, so on a tie maxByOrNull keeps the first next-action counted.
        // In the example, B and C both have 3, so B wins with a confidence of 3 / 6 = 0.5.
        val top = counts.maxByOrNull { it.value } ?: return null
        val confidence = (top.value.toDouble() / totalWeight.toDouble()).coerceIn(0.0, 1.0)

        // The location-specific wording is used whenever the latest event names a location, even
        // if no earlier event shared it.
        val reason = if (!latest.locationName.isNullOrBlank()) {
            "When you do `$latestActionType` at ${latest.locationName}, your next step is usually `${top.key}`."
        } else {
            "After `$latestActionType`, your timeline most often continues with `${top.key}`."
        }

        return NextActionSuggestion(
            actionType = top.key,
            locationName = latest.locationName,
            confidence = confidence,
            reason = reason,
            supportingSignals = buildList {
                add("Model inputs include location, surface, action type, and event metadata.")
                latest.surface?.takeIf(String::isNotBlank)?.let { add("Current surface: $it") }
                // This reports the total weight, not the raw number of transitions, so the example
                // above shows 6 for two transitions.
                add("Observed transitions: $totalWeight")
            }
        )
    }

    /**
     * For example, 1 created and 2 skipped gives "Imported 1 item. Skipped 2 existing duplicates."
     * 0 created and 0 skipped gives "Imported 0 items."
     */
    private fun buildItemImportNotice(result: ItemImportResult): String {
        val createdLabel = if (result.createdCount == 1) "Imported 1 item." else "Imported ${result.createdCount} items."
        val skippedLabel = if (result.skippedCount > 0) {
            " Skipped ${result.skippedCount} existing duplicate${if (result.skippedCount == 1) "" else "s"}."
        } else {
            ""
        }
        return createdLabel + skippedLabel
    }

    /**
     * Uses the same wording rules as buildItemImportNotice, with "location" in place of "item".
     */
    private fun buildLocationImportNotice(result: LocationImportResult): String {
        val createdLabel = if (result.createdCount == 1) {
            "Imported 1 location."
        } else {
            "Imported ${result.createdCount} locations."
        }
        val skippedLabel = if (result.skippedCount > 0) {
            " Skipped ${result.skippedCount} existing duplicate${if (result.skippedCount == 1) "" else "s"}."
        } else {
            ""
        }
        return createdLabel + skippedLabel
    }

    private companion object {
        /**
         * These keys are read at construction and written only by acceptTerms. Renaming them would
         * make an earlier acceptance read back as not accepted.
         */
        const val TERMS_PREFERENCES_NAME = "snaprack-runtime"
        const val TERMS_ACCEPTED_KEY = "terms.accepted"
        const val TERMS_ACCEPTED_AT_KEY = "terms.acceptedAt"
    }
}
