/*
 * Builds the Invoices screen from view-model flows and remembered state. InvoicesScreen collects
 * invoices, locations, items and the busy flag. It keeps the form, query and picker state, filters
 * invoices by the trimmed query and groups the matches by location name. InvoicesScreenContent
 * then renders the header, the create-form toggle, the form card, the search box and the grouped
 * invoice cards. The location and item pickers are dialogs drawn after the column. Each shows
 * while its Boolean state is true and hides when that state is set to false.
 */
package com.syriria.snaprack.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syriria.snaprack.android.data.Invoice
import com.syriria.snaprack.android.data.InvoiceDraft
import com.syriria.snaprack.android.data.Item
import com.syriria.snaprack.android.data.Location
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.SortedMap

/**
 * Holds one composition's snapshot values next to the shared state holders; reading the holders'
 * values inside invoke is what makes the content recompose when they change.
 */
internal class InvoicesScreenContent(
    private val lensChrome: (@Composable (ColumnScope) -> Unit)?,
    private val invoices: List<Invoice>,
    private val queryState: MutableState<String>,
    private val filtered: List<Invoice>,
    private val groupedInvoices: SortedMap<String, List<Invoice>>,
    private val formErrorState: MutableState<String?>,
    private val showCreateFormState: MutableState<Boolean>,
    private val showLocationPickerState: MutableState<Boolean>,
    private val selectedLocation: Location?,
    private val quickAddCodeState: MutableState<String>,
    private val catalogItems: List<Item>,
    private val showItemPickerState: MutableState<Boolean>,
    private val availableItems: List<Item>,
    private val kindState: MutableState<String>,
    private val draftLinesState: MutableState<List<DraftInvoiceLineState>>,
    private val locationPriceMemoryState: MutableState<Map<String, Double>>,
    private val selectedLocationIdState: MutableState<String?>,
    private val onCreateInvoice: (InvoiceDraft) -> Unit,
    private val mutationBusy: Boolean,
    private val formatter: SimpleDateFormat,
    private val expandedInvoiceIdState: MutableState<String?>,
    private val context: Context,
) {

    /**
     * Declared on ColumnScope so its children go straight into the caller's Column; lensChrome,
     * when not null, is drawn first.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        lensChrome?.invoke(this)
        // Counts distinct location ids, not names: invoices at ids a, a, b, c, c give "5 invoice
        // runs across 3 locations".
        HeroCard(
            title = "Invoices",
            body = "${invoices.size} invoice runs across ${invoices.map { it.locationId }.distinct().size} locations",
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The error is cleared on every toggle, so reopening the form never shows a message
            // left from an earlier attempt.
            OutlinedButton(
                onClick = {
                    formErrorState.value = null
                    showCreateFormState.value = !showCreateFormState.value
                },
            ) {
                Text(if (showCreateFormState.value) "Hide" else "New invoice")
            }
        }

        // Hiding the card keeps the draft, because its holders are remembered in InvoicesScreen
        // and only rendered here.
        if (showCreateFormState.value) {
            Card {
                with(InvoicesScreenCardContent(
                    showLocationPickerState,
                    selectedLocation,
                    quickAddCodeState,
                    formErrorState,
                    catalogItems,
                    showItemPickerState,
                    availableItems,
                    kindState,
                    draftLinesState,
                    locationPriceMemoryState,
                    selectedLocationIdState,
                    showCreateFormState,
                    onCreateInvoice,
                    mutationBusy,
                )) { Content() }
            }
        }

        // The raw text is stored as typed; trimming happens in InvoicesScreen when filtering.
        SearchBox(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            label = "Search by invoice number or location",
        )

        // Tests the filtered list, so an empty history and a query with no match both show this
        // same card.
        if (filtered.isEmpty()) {
            InfoCard(
                title = "No invoices found",
                body = "Live invoice history is empty for the current query. Use New invoice to create the next run.",
            )
        } else {
            // The sorted map yields groups in ascending String order of location name, which is
            // case-sensitive; the body gives "1 invoice" for one and "2 invoices" for two.
            groupedInvoices.forEach { (locationName, items) ->
                InfoCard(
                    title = locationName,
                    body = "${items.size} invoice${if (items.size == 1) "" else "s"}",
                )
                // Every card gets the same expandedInvoiceIdState, which holds a single id.
                items.forEach { invoice ->
                    InvoiceCard(invoice, formatter, expandedInvoiceIdState, context)
                }
            }
        }
    }
}

/** The Invoices screen: its state holders, fed from the view model, around InvoicesScreenContent. */
@Composable
internal fun InvoicesScreen(model: SnapRackAppViewModel) {
    // These four values re-read the view-model flows, so any emission recomposes the whole screen.
    val invoices by model.invoices.collectAsStateWithLifecycle()
    val locations by model.locations.collectAsStateWithLifecycle()
    val items by model.items.collectAsStateWithLifecycle()
    val mutationBusy by model.mutationBusy.collectAsStateWithLifecycle()
    // Unkeyed remember keeps these holders across recompositions but resets them when the screen
    // leaves composition.
    val queryState = remember { mutableStateOf("") }
    val selectedLocationIdState = remember { mutableStateOf<String?>(null) }
    val draftLinesState = remember { mutableStateOf(emptyList<DraftInvoiceLineState>()) }
    val formErrorState = remember { mutableStateOf<String?>(null) }
    val showLocationPickerState = remember { mutableStateOf(false) }
    val showItemPickerState = remember { mutableStateOf(false) }
    val locationPriceMemoryState = remember { mutableStateOf(emptyMap<String, Double>()) }
    // Drops catalog items already used by a draft line, by id: catalog ids 1, 2, 3 with a line for
    // 2 leaves 1 and 3, so no item can be added twice.
    val availableItems = items.filter { item -> draftLinesState.value.none { it.item.id == item.id } }
    // Keyed on model, so the action is rebuilt only when a different view model is passed.
    val loadLocationItemPrices = remember(model) { LoadLocationItemPricesAction(model) }
    // Each chosen location brings its own remembered prices; lines added afterwards start at them.
    LaunchedEffect(selectedLocationIdState.value) {
        // Cleared first so a previous location's prices never apply while the new load is pending
        // or after the selection becomes null.
        locationPriceMemoryState.value = emptyMap()
        // With no location selected the memory stays empty and no load runs.
        val locationId = selectedLocationIdState.value ?: return@LaunchedEffect
        // A failed result becomes an empty map, and items with a null price are dropped: a = 2.5
        // and b = null gives a = 2.5 only.
        loadLocationItemPrices(locationId) { result ->
            locationPriceMemoryState.value = result.getOrNull().orEmpty().mapNotNull { (itemId, price) -> price?.let { itemId to it } }.toMap()
        }
    }
    // An empty or blank query matches every invoice, since contains("") is true; "  inv-7 " is
    // trimmed and matches "INV-7" ignoring case.
    val query = queryState.value.trim()
    val filtered = invoices.filter { invoice ->
        listOf(invoice.number, invoice.displayNumber, invoice.locationName).any { it.contains(query, ignoreCase = true) }
    }
    // The remember calls inside these arguments run unconditionally in the same order each time,
    // which keeps their state tied to the right slot; the formatter takes the default locale once.
    val body = InvoicesScreenContent(
        lensChrome = null,
        invoices = invoices,
        queryState = queryState,
        filtered = filtered,
        groupedInvoices = filtered.groupBy { it.locationName }.toSortedMap(),
        formErrorState = formErrorState,
        showCreateFormState = remember { mutableStateOf(false) },
        showLocationPickerState = showLocationPickerState,
        selectedLocation = locations.firstOrNull { it.id == selectedLocationIdState.value },
        quickAddCodeState = remember { mutableStateOf("") },
        catalogItems = items,
        showItemPickerState = showItemPickerState,
        availableItems = availableItems,
        kindState = remember { mutableStateOf("sale") },
        draftLinesState = draftLinesState,
        locationPriceMemoryState = locationPriceMemoryState,
        selectedLocationIdState = selectedLocationIdState,
        onCreateInvoice = CreateInvoiceAction(model),
        mutationBusy = mutationBusy,
        formatter = remember { SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()) },
        expandedInvoiceIdState = remember { mutableStateOf(null) },
        context = LocalContext.current,
    )
    // with(body) puts the ColumnScope extension in scope so it draws inside this Column.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        with(body) { invoke() }
    }
    // The dialogs are drawn outside the column; the row count and the row builder come from the
    // same locations list, so every index passed to a row is valid for that list.
    if (showLocationPickerState.value) {
        val locationRows = InvoicesLocationItemsContent(locations, selectedLocationIdState, formErrorState, showLocationPickerState)
        InvoicePickerDialog("Select location", showLocationPickerState, locations.size) { index -> with(locationRows) { invoke(index) } }
    }
    if (showItemPickerState.value) {
        // Counted from availableItems, the list this row content is built from, so row indices
        // match it.
        val itemRows = InvoicesItemsContent(availableItems, formErrorState, showItemPickerState, draftLinesState, locationPriceMemoryState)
        InvoicePickerDialog("Add item line", showItemPickerState, availableItems.size) { index -> with(itemRows) { invoke(index) } }
    }
}

/** A picker of the invoice form: its rows in a list, closed by Close or by dismissing. */
@Composable
private fun InvoicePickerDialog(
    title: String,
    showState: MutableState<Boolean>,
    rowCount: Int,
    row: @Composable LazyItemScope.(Int) -> Unit,
) {
    // Dismissing and Close only hide the dialog; a location or line picked earlier stays.
    AlertDialog(
        onDismissRequest = { showState.value = false },
        title = { Text(title) },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are given by position with no key, so each index maps straight to the row
                // builder.
                items(rowCount) { index -> row(index) }
            }
        },
        confirmButton = {
            TextButton(onClick = { showState.value = false }) { Text("Close") }
        },
    )
}
