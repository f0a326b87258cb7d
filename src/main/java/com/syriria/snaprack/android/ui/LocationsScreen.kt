/*
 * Renders the Locations screen: a summary card, an intake card that turns text or a file into
 * location drafts, a toggled create/edit form, a search box and one card for each matching
 * location, then a delete confirmation dialog. LocationsScreen collects the view model's flows,
 * remembers every form, search, expansion and pending-delete MutableState, filters the locations
 * and hands all of it to LocationsScreenContent, whose invoke draws into the surrounding Column.
 * The same state holders go to the draft loader, the form and each location card, so a write
 * through any of them is seen by the others on the next recomposition. The dialog below shows
 * while pendingDeleteLocationIdState holds an id. With listed false, rendering stops after the
 * form.
 */
package com.syriria.snaprack.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syriria.snaprack.android.data.Invoice
import com.syriria.snaprack.android.data.Item
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.LocationDraft
import com.syriria.snaprack.android.data.LocationIntakeAnalysis
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds data the caller has already derived (filtered list, lookup maps, formatters) together with
 * the caller's state holders; it owns no state, so a new instance on every recomposition loses
 * nothing.
 */
private class LocationsScreenContent(
    private val lensChrome: (@Composable (ColumnScope) -> Unit)?,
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
    private val pendingDeleteLocationNameState: MutableState<String?>,
    private val currencyFormatter: NumberFormat,
    private val dateFormatter: SimpleDateFormat,
    private val listed: Boolean = true,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The optional chrome is drawn first with this ColumnScope as its argument;
        // LocationsScreen always passes null, so nothing is drawn there from that caller.
        lensChrome?.invoke(this)
        // Both counts use the full list, not the search result: for example 5 locations, 3 of them
        // with coordinates, gives "5 registered • 3 mapped".
        if (listed) HeroCard(
            title = "Locations",
            body = "${locations.size} registered • ${locations.count { it.coordinates != null }} mapped",
        )

        // Keyed on the state holder objects, which LocationsScreen remembers, so the same lambda
        // is reused across recompositions and is rebuilt only if a holder instance changes.
        val onResetCreateForm = remember(
            editingLocationIdState, nameState, line1State, cityState, stateState, postalCodeState,
            countryState, notesState, latitudeState, longitudeState, formErrorState, showCreateFormState,
        ) {
            // The detected draft is loaded into the cleared form in create mode, so Save adds it as
            // a new location; the import itself goes through onImportDetectedLocations.
            { draft: LocationDraft ->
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
                // The draft is copied in after the reset, because the reset blanks every field;
                // the editing id stays null, so Save creates a location instead of updating one.
                nameState.value = draft.name
                line1State.value = draft.address.line1
                cityState.value = draft.address.city
                stateState.value = draft.address.state
                postalCodeState.value = draft.address.postalCode
                countryState.value = draft.address.country
                // A null note becomes an empty field, and null coordinates leave both coordinate
                // fields empty; a latitude of 40.5 becomes the text "40.5".
                notesState.value = draft.notes.orEmpty()
                latitudeState.value = draft.coordinates?.latitude?.toString().orEmpty()
                longitudeState.value = draft.coordinates?.longitude?.toString().orEmpty()
                // Opens the form even when it was closed, so the loaded draft is visible at once.
                showCreateFormState.value = true
            }
        }
        // The arguments are passed by position, so they must stay in the same order as
        // LocationIntakeCard's parameters.
        LocationIntakeCard(
            Modifier,
            mutationBusy,
            onAnalyzeLocationsFromText,
            onAnalyzeLocationsFromFile,
            onImportDetectedLocations,
            onResetCreateForm,
        )

        // Row holding the button that opens or closes the location form
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Closing wipes the fields and the editing id, dropping any unfinished create or edit.
            // Opening clears only the stale error and keeps whatever the fields hold.
            val onToggleCreateForm = remember(
                showCreateFormState, editingLocationIdState, nameState, line1State, cityState, stateState,
                postalCodeState, countryState, notesState, latitudeState, longitudeState, formErrorState,
            ) {
                {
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
                        formErrorState.value = null
                        showCreateFormState.value = true
                    }
                }
            }
            OutlinedButton(
                onToggleCreateForm,
            ) {
                // Closed form gives "+ New Location"; an open form with an editing id gives
                // "Cancel Edit"; an open form without one gives "Cancel".
                Text(
                    if (!showCreateFormState.value) {
                        "+ New Location"
                    } else if (editingLocationIdState.value != null) {
                        "Cancel Edit"
                    } else {
                        "Cancel"
                    },
                )
            }
        }

        if (showCreateFormState.value) {
            Card {
                // The content object is built and then called with the Card's scope as its
                // argument; stateState goes in as regionState.
                LocationsScreenCardContent(
                    nameState = nameState,
                    line1State = line1State,
                    cityState = cityState,
                    regionState = stateState,
                    postalCodeState = postalCodeState,
                    countryState = countryState,
                    latitudeState = latitudeState,
                    longitudeState = longitudeState,
                    notesState = notesState,
                    editingLocationIdState = editingLocationIdState,
                    formErrorState = formErrorState,
                    showCreateFormState = showCreateFormState,
                    locations = locations,
                    onUpdateLocation = onUpdateLocation,
                    onCreateLocation = onCreateLocation,
                    mutationBusy = mutationBusy,
                )(this)
            }
        }

        // Unlisted (Operations -> Location intake) the screen ends with the intake card and the form.
        if (!listed) return
        // The untrimmed text is shown in the box, while filtering uses the trimmed copy made in
        // LocationsScreen, so " oak" is displayed with its space but matches like "oak".
        val query = queryState.value
        // Keyed on queryState so the search box receives the same callback instance on each
        // recomposition.
        val onQueryChange = remember(queryState) {
            { value: String ->
                queryState.value = value
            }
        }
        SearchBox(query, onQueryChange, "Search by name, address, or notes")
        // A blank query is contained in every string, so every location passes the filter; this
        // message then appears only when no location matches a non-blank query or no locations
        // exist.
        if (filtered.isEmpty()) {
            InfoCard("No locations found", "The query did not match any tracked location records.")
        } else {
            for (location in filtered) {
                // Blank parts are dropped before joining, so line1 "12 Oak St", city "", state
                // "TX" and postal code "75001" give "12 Oak St, TX, 75001". Country is left out
                // here even though the search matches on it.
                val addressLine = listOf(
                    location.address.line1,
                    location.address.city,
                    location.address.state,
                    location.address.postalCode,
                ).filter(String::isNotBlank)
                    .joinToString(", ")
                // Item ids with no entry in itemsById are skipped, and a location with no invoices
                // gets an empty list.
                val locationItems = location.itemIds.mapNotNull { itemId -> itemsById[itemId] }
                val locationInvoices = invoicesByLocationId[location.id].orEmpty()
                // Expansion is a single id, so at most one location card is expanded at any time.
                val isExpanded = expandedLocationIdState.value == location.id
                Card {
                    LocationDetailsContent(
                        location = location,
                        address = addressLine,
                        isExpanded = isExpanded,
                        expandedLocationId = expandedLocationIdState,
                        editingLocationId = editingLocationIdState,
                        name = nameState,
                        line1 = line1State,
                        city = cityState,
                        state = stateState,
                        postalCode = postalCodeState,
                        country = countryState,
                        notes = notesState,
                        latitude = latitudeState,
                        longitude = longitudeState,
                        formError = formErrorState,
                        showCreateForm = showCreateFormState,
                        context = context,
                        pendingDeleteLocationId = pendingDeleteLocationIdState,
                        pendingDeleteLocationName = pendingDeleteLocationNameState,
                        linkedItems = locationItems,
                        recentInvoices = locationInvoices,
                        currencyFormatter = currencyFormatter,
                        dateFormatter = dateFormatter,
                    )
                }
            }
        }
    }
}

/** Clears every location form field, the editing id and the error. */
internal fun resetLocationForm(
    editingLocationId: MutableState<String?>,
    name: MutableState<String>,
    line1: MutableState<String>,
    city: MutableState<String>,
    state: MutableState<String>,
    postalCode: MutableState<String>,
    country: MutableState<String>,
    notes: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    formError: MutableState<String?>,
) {
    // Clearing the editing id makes the next save a create. showCreateForm is left as it is, so
    // each caller opens or closes the form itself.
    editingLocationId.value = null
    listOf(name, line1, city, state, postalCode, country, notes, latitude, longitude).forEach { it.value = "" }
    formError.value = null
}

/**
 * The Locations screen: its state holders, fed from the view model, around LocationsScreenContent;
 * when not listed, only the intake card, the form toggle and the form.
 */
@Composable
internal fun LocationsScreen(model: SnapRackAppViewModel, listed: Boolean = true) {
    // Each flow is collected only while the lifecycle is at least STARTED, and a new value
    // triggers recomposition.
    val locations by model.locations.collectAsStateWithLifecycle()
    val items by model.items.collectAsStateWithLifecycle()
    val invoices by model.invoices.collectAsStateWithLifecycle()
    val mutationBusy by model.mutationBusy.collectAsStateWithLifecycle()
    // Every holder is kept across recompositions with remember, not rememberSaveable, so its value
    // is lost when the composition is recreated, for example on a configuration change.
    val nameState = remember { mutableStateOf("") }
    val line1State = remember { mutableStateOf("") }
    val cityState = remember { mutableStateOf("") }
    val stateState = remember { mutableStateOf("") }
    val postalCodeState = remember { mutableStateOf("") }
    val countryState = remember { mutableStateOf("") }
    val notesState = remember { mutableStateOf("") }
    val latitudeState = remember { mutableStateOf("") }
    val longitudeState = remember { mutableStateOf("") }
    val editingLocationIdState = remember { mutableStateOf<String?>(null) }
    val formErrorState = remember { mutableStateOf<String?>(null) }
    val showCreateFormState = remember { mutableStateOf(false) }
    val queryState = remember { mutableStateOf("") }
    val expandedLocationIdState = remember { mutableStateOf<String?>(null) }
    val pendingDeleteLocationIdState = remember { mutableStateOf<String?>(null) }
    val pendingDeleteLocationNameState = remember { mutableStateOf<String?>(null) }
    // Matching is case-insensitive across name, every address field including country, and notes,
    // with a missing note treated as empty; "oak" matches a name "Oak Yard" or a line1 "12 OAK
    // St".
    val query = queryState.value.trim()
    val filtered = locations.filter { location ->
        with(location.address) { listOf(location.name, line1, city, state, postalCode, country, location.notes.orEmpty()) }
            .any { it.contains(query, ignoreCase = true) }
    }
    // Rebuilt on every recomposition. Invoices are grouped by locationId and items keyed by id
    // here, so each location card looks them up instead of scanning the lists; the formatters are
    // remembered so they are created once.
    val body = LocationsScreenContent(
        lensChrome = null,
        locations = locations,
        mutationBusy = mutationBusy,
        onAnalyzeLocationsFromText = AnalyzeLocationsFromTextRetryAction(model),
        onAnalyzeLocationsFromFile = AnalyzeLocationsFromFileAction(model),
        onImportDetectedLocations = ImportDetectedLocationsAction(model),
        editingLocationIdState = editingLocationIdState,
        nameState = nameState,
        line1State = line1State,
        cityState = cityState,
        stateState = stateState,
        postalCodeState = postalCodeState,
        countryState = countryState,
        notesState = notesState,
        latitudeState = latitudeState,
        longitudeState = longitudeState,
        formErrorState = formErrorState,
        showCreateFormState = showCreateFormState,
        queryState = queryState,
        filtered = filtered,
        onUpdateLocation = UpdateLocationAction(model),
        onCreateLocation = CreateLocationAction(model),
        invoicesByLocationId = invoices.groupBy { it.locationId },
        itemsById = items.associateBy { it.id },
        expandedLocationIdState = expandedLocationIdState,
        context = LocalContext.current,
        pendingDeleteLocationIdState = pendingDeleteLocationIdState,
        pendingDeleteLocationNameState = pendingDeleteLocationNameState,
        currencyFormatter = remember { NumberFormat.getCurrencyInstance() },
        dateFormatter = remember { SimpleDateFormat("MMM d, yyyy", Locale.getDefault()) },
        listed = listed,
    )
    // The with block puts the content object in scope so its ColumnScope member invoke can run
    // with the Column's scope as receiver.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        with(body) { invoke() }
    }
    // The confirmation for the location a card's Delete staged; confirming or dismissing clears it.
    val pendingDeleteLocationId = pendingDeleteLocationIdState.value
    // The id is read into a local, so the confirm click deletes the id that was pending when the
    // dialog was composed.
    if (pendingDeleteLocationId != null) {
        // Clears both id and name together, which hides the dialog on the next recomposition.
        val clearPendingDelete = {
            pendingDeleteLocationIdState.value = null
            pendingDeleteLocationNameState.value = null
        }
        // Confirm starts the delete and clears the pending state right away, so the dialog closes
        // without waiting for the result. It is disabled while a mutation is busy, which is also
        // when its label reads "Deleting...".
        AlertDialog(
            onDismissRequest = clearPendingDelete,
            title = { Text("Delete location?") },
            text = { Text("${pendingDeleteLocationNameState.value} will be removed from the shared location list.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        DeleteLocationAction(model)(pendingDeleteLocationId)
                        clearPendingDelete()
                    },
                    enabled = !mutationBusy,
                    content = { with(DeleteButtonLabel(mutationBusy)) { invoke() } },
                )
            },
            dismissButton = { TextButton(onClick = clearPendingDelete) { Text("Cancel") } },
        )
    }
}
