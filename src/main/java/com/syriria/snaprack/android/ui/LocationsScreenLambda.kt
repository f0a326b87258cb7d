package com.syriria.snaprack.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.Invoice
import com.syriria.snaprack.android.data.Item
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.LocationIntakeAnalysis
import java.text.NumberFormat
import java.text.SimpleDateFormat
import kotlin.Result

private class LocationsScreenLambda(
    private val lensChrome: ((ColumnScope, Composer, Int) -> Unit)?,
    private val locations: List<Location>,
    private val mutationBusy: Boolean,
    private val onAnalyzeLocationsFromText: (
        text: String,
        onComplete: (Result<LocationIntakeAnalysis>) -> Unit,
    ) -> Unit,
    private val onAnalyzeLocationsFromFile: (
        fileName: String,
        contentType: String,
        bytes: ByteArray,
        onComplete: (Result<LocationIntakeAnalysis>) -> Unit,
    ) -> Unit,
    private val onImportDetectedLocations: (List<LocationDraft>) -> Unit,
    private val editingLocationIdState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val line1State: MutableState<String>,
    private val cityState: MutableState<String>,
    private val stateState: MutableState<String>,
    private val postalCodeState: MutableState<String>,
    private val countryState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val latitudeState: MutableState<String>,
    private val longitudeState: MutableState<String>,
    private val formErrorState: MutableState<String?>,
    private val showCreateFormState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val filtered: List<Location>,
    private val onUpdateLocation: (String, LocationDraft) -> Unit,
    private val onCreateLocation: (LocationDraft) -> Unit,
    private val invoicesByLocationId: Map<String, List<Invoice>>,
    private val itemsById: Map<String, Item>,
    private val expandedLocationIdState: MutableState<String?>,
    private val context: Context,
    private val pendingDeleteLocationIdState: MutableState<String?>,
    private val pendingDeleteLocationNameState: MutableState<String>,
    private val currencyFormatter: NumberFormat,
    private val dateFormatter: SimpleDateFormat,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Composition metadata for tooling; the string is an opaque trace key and must stay paired
        // with the groups opened below.
        sourceInformation(
            composer,
            "C2629@119336L162,2638@119760L15,2633@119507L279,2640@119795L700,2770@125151L14,2768@125085L148:RuntimeScaffold.kt#sw6vwm",
        )
        var dirty = changed
        // Bits 1-2 of changed are zero when the caller did not say whether columnScope changed, so
        // it is compared here: 0b0100 marks it changed, 0b0010 marks it the same.
        if ((changed and 0b0110) == 0) {
            dirty = dirty or if (composer.changed(columnScope)) 0b0100 else 0b0010
        }
        // Skip only when bit 0 is clear and bit 4 is set, meaning the parameters are stable and
        // unchanged; all other states fall through and recompose the whole screen.
        if ((dirty and 0b0001_0011) == 0b0001_0010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                406785514,
                dirty,
                -1,
                "com.syriria.snaprack.android.ui.LocationsScreen.<anonymous> (RuntimeScaffold.kt:2628)",
            )
        }
        // The optional chrome gets its own replace group, so the group layout stays the same
        // whether lensChrome is null or not.
        composer.startReplaceGroup(78855734)
        sourceInformation(composer, "2628@119315L12")
        // Only the columnScope bits (0b1110) are passed on, because those are the only parameter
        // bits that mean anything to the chrome lambda.
        lensChrome?.invoke(columnScope, composer, dirty and 0b1110)
        composer.endReplaceGroup()
        // Example subtitle: with 5 locations, 3 of which have coordinates, this reads "5
        // registered • 3 mapped".
        HeroCard(
            null,
            "Locations",
            "${this.locations.size} registered • ${this.locations.count { it.coordinates != null }} mapped",
            composer,
            48,
            1,
        )

        composer.startReplaceGroup(-1224400529)
        sourceInformation(composer, "CC(remember):RuntimeScaffold.kt#9igjgp")
        // The remembered callback captures every form state holder, so it has to be rebuilt
        // whenever any holder instance changes identity. Otherwise it would write into stale
        // state.
        val intakeInvalid = composer.changed(editingLocationIdState) or composer.changed(nameState) or
            composer.changed(line1State) or composer.changed(cityState) or
            composer.changed(stateState) or composer.changed(postalCodeState) or
            composer.changed(countryState) or composer.changed(notesState) or
            composer.changed(latitudeState) or composer.changed(longitudeState) or
            composer.changed(formErrorState) or composer.changed(showCreateFormState)
        var intakeValue = composer.rememberedValue()
        // Composer.Empty means nothing has been remembered in this slot yet, which happens on the
        // first composition.
        if (intakeInvalid || intakeValue === Composer.Empty) {
            // The detected draft is ignored. Importing only clears the form and opens it empty,
            // and the import itself goes through onImportDetectedLocations.
            val resetAndShow: (LocationDraft) -> Unit = { _: LocationDraft ->
                resetLocationForm(
                    editingLocationIdState,
                    nameState,
                    line1State,
                    cityState,
                    stateState,
                    postalCodeState,
                    countryState,
                    notesState,
                    latitudeState,
                    longitudeState,
                    formErrorState,
                )
                showCreateFormState.value = true
            }
            composer.updateRememberedValue(resetAndShow)
            intakeValue = resetAndShow
        }
        @Suppress("UNCHECKED_CAST")
        val onResetCreateForm = intakeValue as (LocationDraft) -> Unit
        composer.endReplaceGroup()
        LocationIntakeCard(
            null,
            mutationBusy,
            onAnalyzeLocationsFromText,
            onAnalyzeLocationsFromFile,
            onImportDetectedLocations,
            onResetCreateForm,
            composer,
            0,
            1,
        )

        // Row holding the button that opens or closes the location form
        val horizontal = Arrangement.spacedBy(8.dp)
        // This is the Row composable expanded inline. Every marker started here must be closed in
        // the same order, in the block of sourceInformationMarkerEnd calls after the button.
        sourceInformationMarkerStart(
            composer,
            844473419,
            "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo",
        )
        val modifier: Modifier = Modifier
        // The trailing 6 flags tell rowMeasurePolicy that both arguments are static, so it can
        // remember the policy without comparing them.
        val policy = rowMeasurePolicy(horizontal, Alignment.Top, composer, 6)
        sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
        val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val materializedModifier = composer.materializeModifier(modifier)
        val constructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(
            composer,
            -553112988,
            "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp",
        )
        // A layout node can only be emitted under a UI applier; any other applier fails here
        // rather than creating a corrupt tree.
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // A node is created only on the first insertion. On recomposition the existing node is
        // reused and only the setters below reapply the values that changed.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(policy, ComposeUiNode.SetMeasurePolicy)
        updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        // init only writes the key hash when the node is new. Later recompositions keep the
        // original value.
        updater.init(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
        updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
        updater.set(materializedModifier, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
        sourceInformationMarkerStart(
            composer,
            1647225673,
            "C2642@119907L282,2651@120205L280,2641@119865L620:RuntimeScaffold.kt#sw6vwm",
        )
        composer.startReplaceGroup(-1224400529)
        sourceInformation(composer, "CC(remember):RuntimeScaffold.kt#9igjgp")
        // The same set of state holders as the intake callback, but in a different order. Each
        // remember slot tracks its own dependencies.
        val toggleInvalid = composer.changed(showCreateFormState) or composer.changed(editingLocationIdState) or
            composer.changed(nameState) or composer.changed(line1State) or
            composer.changed(cityState) or composer.changed(stateState) or
            composer.changed(postalCodeState) or composer.changed(countryState) or
            composer.changed(notesState) or composer.changed(latitudeState) or
            composer.changed(longitudeState) or composer.changed(formErrorState)
        var toggleValue = composer.rememberedValue()
        if (toggleInvalid || toggleValue === Composer.Empty) {
            val onNew: () -> Unit = {
                if (showCreateFormState.value) {
                    resetLocationForm(
                        editingLocationIdState,
                        nameState,
                        line1State,
                        cityState,
                        stateState,
                        postalCodeState,
                        countryState,
                        notesState,
                        latitudeState,
                        longitudeState,
                        formErrorState,
                    )
                    showCreateFormState.value = false
                } else {
                    // When the form opens, the old fields are kept (for example from an edit).
                    // Only a stale error message is cleared.
                    formErrorState.value = null
                    showCreateFormState.value = true
                }
            }
            composer.updateRememberedValue(onNew)
            toggleValue = onNew
        }
        @Suppress("UNCHECKED_CAST")
        val onToggleCreateForm = toggleValue as () -> Unit
        composer.endReplaceGroup()
        OutlinedButton(
            onToggleCreateForm,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            rememberComposableLambda(
                -613997120,
                true,
                { _: RowScope, buttonComposer: Composer, buttonChanged: Int ->
                    if ((buttonChanged and 0b0001_0001) == 0b0001_0000 && buttonComposer.skipping) {
                        buttonComposer.skipToGroupEnd()
                    } else {
                        // The label depends on two states: closed shows "+ New Location", open
                        // with an edit target shows "Cancel Edit", and open with no target shows
                        // "Cancel".
                        Text(
                            if (!showCreateFormState.value) {
                                "+ New Location"
                            } else if (editingLocationIdState.value != null) {
                                "Cancel Edit"
                            } else {
                                "Cancel"
                            },
                            null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            buttonComposer,
                            0,
                            0,
                            262142,
                        )
                    }
                },
                composer,
                54,
            ),
            composer,
            805306368,
            510,
        )
        // This closes the Row content, Row, Layout and ReusableComposeNode markers in reverse
        // order of opening. The node itself ends before the outer markers.
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)

        composer.startReplaceGroup(78898342)
        sourceInformation(composer, "2662@120543L4523,2662@120538L4528")
        // The form card lives in a replace group, so showing or hiding it does not shift the slot
        // positions of the search box and list below.
        if (showCreateFormState.value) {
            Card(
                null,
                null,
                null,
                null,
                null,
                rememberComposableLambda(
                    268062711,
                    true,
                    { _: ColumnScope, formComposer: Composer, formChanged: Int ->
                        if ((formChanged and 0b0001_0001) == 0b0001_0000 && formComposer.skipping) {
                            formComposer.skipToGroupEnd()
                        } else {
                            ColumnLocationFormCard(
                                editingLocationId = editingLocationIdState.value,
                                name = nameState.value,
                                onNameChange = { value: String ->
                                    nameState.value = value
                                },
                                line1 = line1State.value,
                                onLine1Change = { value: String ->
                                    line1State.value = value
                                },
                                city = cityState.value,
                                onCityChange = { value: String ->
                                    cityState.value = value
                                },
                                state = stateState.value,
                                onStateChange = { value: String ->
                                    stateState.value = value
                                },
                                postalCode = postalCodeState.value,
                                onPostalCodeChange = { value: String ->
                                    postalCodeState.value = value
                                },
                                country = countryState.value,
                                onCountryChange = { value: String ->
                                    countryState.value = value
                                },
                                latitude = latitudeState.value,
                                onLatitudeChange = { value: String ->
                                    latitudeState.value = value
                                },
                                longitude = longitudeState.value,
                                onLongitudeChange = { value: String ->
                                    longitudeState.value = value
                                },
                                notes = notesState.value,
                                onNotesChange = { value: String ->
                                    notesState.value = value
                                },
                                onCancel = {
                                    resetLocationForm(
                                        editingLocationIdState,
                                        nameState,
                                        line1State,
                                        cityState,
                                        stateState,
                                        postalCodeState,
                                        countryState,
                                        notesState,
                                        latitudeState,
                                        longitudeState,
                                        formErrorState,
                                    )
                                    showCreateFormState.value = false
                                },
                                onSave = save@{
                                    // A previous error is cleared before validating, so a
                                    // successful save leaves no old message behind.
                                    formErrorState.value = null
                                    // A null key means create mode and a non-null key means
                                    // update. It is read once, so the id used for lookup matches
                                    // the id passed to onUpdateLocation.
                                    val key = editingLocationIdState.value
                                    val draft = parseLocationDraft(
                                        name = nameState.value,
                                        line1 = line1State.value,
                                        city = cityState.value,
                                        state = stateState.value,
                                        postalCode = postalCodeState.value,
                                        country = countryState.value,
                                        latitude = latitudeState.value,
                                        longitude = longitudeState.value,
                                        previous = locations.firstOrNull { it.id == key },
                                    ).getOrElse { error: Throwable ->
                                        formErrorState.value = error.message
                                        // On a parse failure only the message is shown; neither
                                        // callback runs, and the form stays open with its input.
                                        return@save
                                    }
                                    if (key != null) {
                                        onUpdateLocation(key, draft)
                                    } else {
                                        onCreateLocation(draft)
                                    }
                                },
                                formError = formErrorState.value,
                                isBusy = mutationBusy,
                                composer = formComposer,
                                changed = 0,
                            )
                        }
                    },
                    composer,
                    54,
                ),
                composer,
                196608,
                31,
            )
        }
        composer.endReplaceGroup()

        // query is read before the remember group, so typing recomposes this scope and updates the
        // box.
        val query = queryState.value
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):RuntimeScaffold.kt#9igjgp")
        val queryInvalid = composer.changed(queryState)
        var queryValue = composer.rememberedValue()
        if (queryInvalid || queryValue === Composer.Empty) {
            val setQuery: (String) -> Unit = { value: String ->
                queryState.value = value
            }
            composer.updateRememberedValue(setQuery)
            queryValue = setQuery
        }
        @Suppress("UNCHECKED_CAST")
        val onQueryChange = queryValue as (String) -> Unit
        composer.endReplaceGroup()
        SearchBox(query, onQueryChange, "Search by name, address, or notes", composer, 384)
        // Empty results take a different group key from the list branch, so the composer swaps the
        // two slot layouts cleanly.
        if (filtered.isEmpty()) {
            composer.startReplaceGroup(-1844531033)
            sourceInformation(composer, "2774@125280L153")
            InfoCard("No locations found", "The query did not match any tracked location records.", composer, 54)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1844075643)
            sourceInformation(composer, "*2789@126039L8397,2789@126034L8402")
            for (location in filtered) {
                // Blank parts are dropped so there are no dangling commas. For example, line1 "1
                // Main St", blank city, state "CA" and postal "90001" give "1 Main St, CA, 90001".
                // Country is left out.
                val addressLine = listOf(
                    location.address.line1,
                    location.address.city,
                    location.address.state,
                    location.address.postalCode,
                ).filter(String::isNotBlank)
                    .joinToString(", ")
                // Ids that have no matching entry in itemsById are skipped silently rather than
                // shown.
                val locationItems = location.itemIds.mapNotNull { itemId -> itemsById[itemId] }
                val locationInvoices = invoicesByLocationId[location.id].orEmpty()
                // Only one location can be expanded at a time, because expansion is a single id.
                val isExpanded = expandedLocationIdState.value == location.id
                Card(
                    null,
                    null,
                    null,
                    null,
                    null,
                    rememberComposableLambda(
                        -909421817,
                        true,
                        { _: ColumnScope, cardComposer: Composer, cardChanged: Int ->
                            if ((cardChanged and 0b0001_0001) == 0b0001_0000 && cardComposer.skipping) {
                                cardComposer.skipToGroupEnd()
                            } else {
                                ColumnLocationCardContent(
                                    location = location,
                                    addressLine = addressLine,
                                    isExpanded = isExpanded,
                                    onToggleExpanded = {
                                        expandedLocationIdState.value = if (isExpanded) null else location.id
                                    },
                                    onEdit = {
                                        expandedLocationIdState.value = location.id
                                        editingLocationIdState.value = location.id
                                        nameState.value = location.name
                                        line1State.value = location.address.line1
                                        cityState.value = location.address.city
                                        stateState.value = location.address.state
                                        postalCodeState.value = location.address.postalCode
                                        countryState.value = location.address.country
                                        notesState.value = location.notes ?: ""
                                        latitudeState.value = location.coordinates?.latitude
                                            ?.toString()
                                            ?: ""
                                        longitudeState.value = location.coordinates?.longitude
                                            ?.toString()
                                            ?: ""
                                        formErrorState.value = null
                                        showCreateFormState.value = true
                                    },
                                    onDelete = {
                                        pendingDeleteLocationIdState.value = location.id
                                        pendingDeleteLocationNameState.value = location.name
                                    },
                                    itemsLabel = locationItems.joinToString(", ", transform = Item::name),
                                    invoicesLabel = "${locationInvoices.size} invoices",
                                    notesLabel = location.notes ?: "No notes.",
                                    latitudeLabel = location.coordinates?.latitude
                                        ?.toString()
                                        ?: "Not mapped.",
                                    longitudeLabel = location.coordinates?.longitude
                                        ?.toString()
                                        ?: "Not mapped.",
                                    invoiceLines = locationInvoices.map { invoice: Invoice ->
                                        "${invoice.vendorName} • ${currencyFormatter.format(invoice.monetary.total)} • ${dateFormatter.format(invoice.timeline.issuedAt.toDate())}"
                                    },
                                    onOpenInMaps = openInMaps@{
                                        // Without both coordinates the map action does nothing.
                                        val lat = location.coordinates?.latitude ?: return@openInMaps
                                        val lng = location.coordinates?.longitude ?: return@openInMaps
                                        val uri = android.net.Uri.parse(
                                            "geo:0,0?q=" + android.net.Uri.encode(addressLine) + "&z=16&ll=$lat,$lng",
                                        )
                                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
                                        // startActivity throws when no app handles geo: URIs;
                                        // runCatching drops that failure so the tap has no effect
                                        // instead of crashing.
                                        runCatching { context.startActivity(intent) }
                                    },
                                    composer = cardComposer,
                                    changed = 0,
                                )
                            }
                        },
                        composer,
                        54,
                    ),
                    composer,
                    196608,
                    31,
                )
            }
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
