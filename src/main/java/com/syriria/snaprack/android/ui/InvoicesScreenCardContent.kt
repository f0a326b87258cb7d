/*
 * Renders the create-invoice form as a Compose card and wires its buttons to the top-level helpers
 * below. All form state lives in MutableState objects that the caller owns and passes in; the
 * handlers write to them and Compose redraws from the new values. Adding by code goes through
 * addItemByCode, Cancel through resetInvoiceForm, and Save through submitInvoice. submitInvoice
 * reports invalid input by throwing IllegalArgumentException, and the Save handler turns that
 * exception into the form error. On success submitInvoice passes the draft to onCreateInvoice,
 * then resets and hides the form.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syriria.snaprack.android.data.InvoiceDraft
import com.syriria.snaprack.android.data.InvoiceLine
import com.syriria.snaprack.android.data.Item
import com.syriria.snaprack.android.data.Location
import com.syriria.snaprack.android.data.UnitMultiplier

/**
 * The MutableState fields are read and written by the handlers. The location, the item lists and
 * mutationBusy are plain values fixed when the object is built. The location is read from
 * selectedLocation but cleared through selectedLocationIdState.
 */
internal class InvoicesScreenCardContent(
    private val showLocationPickerState: MutableState<Boolean>,
    private val selectedLocation: Location?,
    private val quickAddCodeState: MutableState<String>,
    private val formErrorState: MutableState<String?>,
    private val catalogItems: List<Item>,
    private val showItemPickerState: MutableState<Boolean>,
    private val availableItems: List<Item>,
    private val kindState: MutableState<String>,
    private val draftLinesState: MutableState<List<DraftInvoiceLineState>>,
    private val locationPriceMemoryState: MutableState<Map<String, Double>>,
    private val selectedLocationIdState: MutableState<String?>,
    private val showCreateFormState: MutableState<Boolean>,
    private val onCreateInvoice: (InvoiceDraft) -> Unit,
    private val mutationBusy: Boolean,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a column, for
     * example with(content) { Content() } within a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Create invoice", fontWeight = FontWeight.SemiBold)
            // The click only sets the flag; no picker is drawn in this card.
            OutlinedButton(onClick = { showLocationPickerState.value = true }, modifier = Modifier.fillMaxWidth()) {
                // Before a location is picked, the label shows a required-field prompt. Afterwards
                // it shows the name, for example "Main Store".
                Text(selectedLocation?.name ?: "Select location *")
            }
            // Sale/credit toggle; the button of the active kind is disabled.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With kind "sale", Sale is disabled and Credit is enabled. Any other stored value
                // leaves both buttons enabled.
                Button(
                    onClick = { kindState.value = "sale" },
                    enabled = kindState.value != "sale",
                ) { Text("Sale") }
                OutlinedButton(
                    onClick = { kindState.value = "credit" },
                    enabled = kindState.value != "credit",
                ) { Text("Credit") }
            }
            // The field stays disabled until a location is chosen, which matches the location
            // check inside addItemByCode.
            OutlinedTextField(
                value = quickAddCodeState.value,
                onValueChange = { quickAddCodeState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Add item by code") },
                placeholder = { Text("Enter item_code and tap Add") },
                enabled = selectedLocation != null,
                singleLine = true,
            )
            // The button needs a non-blank code, and addItemByCode trims the code and checks the
            // location again, so the helper holds its own guard.
            OutlinedButton(
                onClick = {
                    addItemByCode(
                        selectedLocation = selectedLocation,
                        catalogItems = catalogItems,
                        quickAddCodeState = quickAddCodeState,
                        formErrorState = formErrorState,
                        draftLinesState = draftLinesState,
                        locationPriceMemoryState = locationPriceMemoryState,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedLocation != null && quickAddCodeState.value.isNotBlank(),
            ) {
                Text("Add item")
            }
            // This path depends only on availableItems and not on the location. With three items
            // the label reads "Add item line (3 available)".
            OutlinedButton(
                onClick = { showItemPickerState.value = true },
                enabled = availableItems.isNotEmpty(),
            ) {
                Text("Add item line (${availableItems.size} available)")
            }
            // An empty list shows the hint card. Otherwise each line gets its own Card.
            if (draftLinesState.value.isEmpty()) {
                InfoCard(
                    title = "No lines added",
                    body = "Select a location, add items, then enter quantity and price before saving.",
                )
            } else {
                draftLinesState.value.forEach { line ->
                    Card {
                        // Each line's content receives the whole list state, not just its own
                        // line.
                        InvoiceLineContent(line, draftLinesState)
                    }
                }
            }
            // The error shows only while non-null. Submit clears it first, and reset clears it
            // too.
            formErrorState.value?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // resetInvoiceForm never touches showCreateFormState, so the form has to be hidden
                // separately after the reset.
                TextButton(
                    onClick = {
                        resetInvoiceForm(
                            selectedLocationIdState = selectedLocationIdState,
                            kindState = kindState,
                            draftLinesState = draftLinesState,
                            quickAddCodeState = quickAddCodeState,
                            locationPriceMemoryState = locationPriceMemoryState,
                            formErrorState = formErrorState,
                        )
                        showCreateFormState.value = false
                    },
                ) { Text("Cancel") }
                // Only IllegalArgumentException is caught. That includes the require failures and
                // any such exception thrown by onCreateInvoice; other exception types propagate
                // out of the click handler.
                Button(
                    onClick = {
                        try {
                            submitInvoice(
                                selectedLocation = selectedLocation,
                                onCreateInvoice = onCreateInvoice,
                                formErrorState = formErrorState,
                                draftLinesState = draftLinesState,
                                selectedLocationIdState = selectedLocationIdState,
                                quickAddCodeState = quickAddCodeState,
                                showCreateFormState = showCreateFormState,
                                locationPriceMemoryState = locationPriceMemoryState,
                                kindState = kindState,
                            )
                        } catch (exc: IllegalArgumentException) {
                            // A failed check leaves every field as typed, so the user can correct
                            // it and press Save again.
                            formErrorState.value = exc.message
                        }
                    },
                    enabled = !mutationBusy,
                ) {
                    Text(if (mutationBusy) "Saving..." else "Create & Save Draft")
                }
            }
        }
    }
}

/**
 * Adds a line for the catalog item whose internal code, UPC or GTIN equals the typed code
 * (ignoring case), then clears the code; an unknown code is reported in the form error.
 */
private fun addItemByCode(
    selectedLocation: Location?,
    catalogItems: List<Item>,
    quickAddCodeState: MutableState<String>,
    formErrorState: MutableState<String?>,
    draftLinesState: MutableState<List<DraftInvoiceLineState>>,
    locationPriceMemoryState: MutableState<Map<String, Double>>,
) {
    // The code is trimmed here, and each candidate field is trimmed before comparing.
    val code = quickAddCodeState.value.trim()
    if (selectedLocation == null || code.isEmpty()) return
    // The first catalog item in list order wins, and null codes are skipped. For example, typed
    // "abc123" matches a UPC of " ABC123 ".
    val item = catalogItems.firstOrNull { candidate ->
        listOfNotNull(candidate.internalCode, candidate.upc, candidate.gtin).any { it.trim().equals(code, ignoreCase = true) }
    }
    // The typed code is kept on failure so the user can edit it.
    if (item == null) {
        formErrorState.value = "No item found for code $code."
        return
    }
    // Lines are appended through invoicesAddDraftLine with the price memory and error state. The
    // code is cleared only after a match.
    invoicesAddDraftLine(draftLinesState, locationPriceMemoryState, formErrorState, item)
    quickAddCodeState.value = ""
}

/** Clears the location, kind (back to sale), lines, quick-add code, price memory and error. */
internal fun resetInvoiceForm(
    selectedLocationIdState: MutableState<String?>,
    kindState: MutableState<String>,
    draftLinesState: MutableState<List<DraftInvoiceLineState>>,
    quickAddCodeState: MutableState<String>,
    locationPriceMemoryState: MutableState<Map<String, Double>>,
    formErrorState: MutableState<String?>,
) {
    selectedLocationIdState.value = null
    // Resetting puts the kind back to "sale", the same value the toggle treats as sale.
    kindState.value = "sale"
    draftLinesState.value = emptyList()
    quickAddCodeState.value = ""
    locationPriceMemoryState.value = emptyMap()
    formErrorState.value = null
}

/**
 * Builds the invoice from the form and hands it to onCreateInvoice, then clears and hides the
 * form. A missing location, no lines, or a quantity, multiplier or price that is not a number
 * throws IllegalArgumentException with the message for the form. A case line counts quantity
 * times multiplier units; the subtotal is the sum of units times price.
 */
private fun submitInvoice(
    selectedLocation: Location?,
    onCreateInvoice: (InvoiceDraft) -> Unit,
    formErrorState: MutableState<String?>,
    draftLinesState: MutableState<List<DraftInvoiceLineState>>,
    selectedLocationIdState: MutableState<String?>,
    quickAddCodeState: MutableState<String>,
    showCreateFormState: MutableState<Boolean>,
    locationPriceMemoryState: MutableState<Map<String, Double>>,
    kindState: MutableState<String>,
) {
    // A stale error is cleared first, so a successful save leaves none. A failed check sets a new
    // one through the caller's catch.
    formErrorState.value = null
    // Once requireNotNull passes, selectedLocation is smart-cast to non-null for the rest of the
    // function.
    requireNotNull(selectedLocation) { "Select a location." }
    require(draftLinesState.value.isNotEmpty()) { "Add at least one item line." }
    // Validation stops at the first bad line, and the message names that line's item.
    val lines = draftLinesState.value.map { line ->
        val quantity = line.quantity.trim().toLongOrNull()
        require(quantity != null && quantity > 0) { "Enter a whole quantity above 0 for ${line.item.name}." }
        // Only "caseMode" reads the multiplier text; every other mode uses 1. For example,
        // quantity "3" with multiplier "12" in case mode gives 36 units.
        val factor = if (line.countingMode == "caseMode") line.multiplierFactor.trim().toLongOrNull() else 1L
        require(factor != null && factor > 0) { "Enter a whole multiplier above 0 for ${line.item.name}." }
        val price = line.price.trim().toDoubleOrNull()
        // A price of 0 passes, but a negative price or a non-number throws.
        require(price != null && price >= 0) { "Enter a price of 0 or more for ${line.item.name}." }
        InvoiceLine(
            itemId = line.item.id,
            nameSnapshot = line.item.name,
            units = quantity * factor,
            price = price,
            multiplier = UnitMultiplier(factor = factor),
            countingMode = line.countingMode,
        )
    }
    // The draft is built with a null pdfUrl and the current kind.
    onCreateInvoice(
        InvoiceDraft(
            locationId = selectedLocation.id,
            locationName = selectedLocation.name,
            subtotal = lines.sumOf { it.units * it.price },
            pdfUrl = null,
            kind = kindState.value,
            lines = lines,
        ),
    )
    // The reset runs only after onCreateInvoice returns normally. If the callback throws, the form
    // and its lines stay as they were.
    resetInvoiceForm(selectedLocationIdState, kindState, draftLinesState, quickAddCodeState, locationPriceMemoryState, formErrorState)
    showCreateFormState.value = false
}
