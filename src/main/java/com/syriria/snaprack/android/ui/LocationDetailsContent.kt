/*
 * Renders one location's card inside a column: a summary, a row of action buttons, and a detail
 * section that can be expanded. The caller owns all the state and passes it in as MutableState
 * holders or plain lists. The buttons only write to those holders: the expanded id, the edit-form
 * fields, and the pending-delete id and name. The caller then reacts to those writes. The
 * Directions and Maps buttons build Google Maps URLs with the helper functions at the bottom.
 * Those helpers use the coordinates when present, otherwise the name and address, encoded with
 * Uri.encode.
 */
package com.syriria.snaprack.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.GeoPointValue
import com.syriria.snaprack.android.data.Invoice
import com.syriria.snaprack.android.data.Item
import com.syriria.snaprack.android.data.Location
import java.text.NumberFormat
import java.text.SimpleDateFormat

/**
 * Extension on ColumnScope, so it can only be called inside a Column. The linked items and recent
 * invoices are taken as given and are not filtered here.
 */
@Composable
internal fun ColumnScope.LocationDetailsContent(
    location: Location,
    address: String,
    isExpanded: Boolean,
    expandedLocationId: MutableState<String?>,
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
    showCreateForm: MutableState<Boolean>,
    context: Context,
    pendingDeleteLocationId: MutableState<String?>,
    pendingDeleteLocationName: MutableState<String?>,
    linkedItems: List<Item>,
    recentInvoices: List<Invoice>,
    currencyFormatter: NumberFormat,
    dateFormatter: SimpleDateFormat
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(location.name, fontWeight = FontWeight.SemiBold)
        // A blank address becomes null through takeIf, and listOfNotNull drops it along with null
        // notes or a null phone. For example, address "12 Main St", notes null and phone
        // "555-0100" give "12 Main St • 555-0100".
        Text(
            listOfNotNull(
                address.takeIf { it.isNotBlank() },
                location.notes,
                location.mapInfo?.phoneNumber
            ).joinToString(" • "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // For example, 3 item ids, 2 rack ids and null coordinates give "3 items • 2 racks •
        // Address only".
        Text(
            buildString {
                append(location.itemIds.size)
                append(" items • ")
                append(location.rackIds.size)
                append(" racks • ")
                append(if (location.coordinates != null) "Mapped" else "Address only")
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The lambda captures isExpanded as a plain Boolean, so it is a remember key. Without
            // it, a cached lambda would keep toggling from a stale value.
            val toggle = remember(expandedLocationId, isExpanded, location) {
                {
                    // Only one id is held, so expanding this card overwrites whatever id was
                    // stored before.
                    expandedLocationId.value = if (isExpanded) null else location.id
                }
            }
            OutlinedButton(onClick = toggle) {
                locationsScreenDetailsButtonLabel(isExpanded)
            }
            // The lambda copies fields out of the captured location, so location is a key. A
            // changed location would otherwise fill the form with old values.
            val edit = remember(
                editingLocationId,
                name,
                line1,
                city,
                state,
                postalCode,
                country,
                notes,
                latitude,
                longitude,
                formError,
                showCreateForm,
                location
            ) {
                {
                    editingLocationId.value = location.id
                    name.value = location.name
                    line1.value = location.address.line1
                    city.value = location.address.city
                    state.value = location.address.state
                    postalCode.value = location.address.postalCode
                    country.value = location.address.country
                    // The form fields hold non-null strings, so absent notes become "".
                    notes.value = location.notes.orEmpty()
                    // Missing coordinates leave both fields empty. Present ones use
                    // Double.toString, so 40.5 becomes "40.5".
                    latitude.value = location.coordinates?.latitude?.toString().orEmpty()
                    longitude.value = location.coordinates?.longitude?.toString().orEmpty()
                    // Clears any error message left over from an earlier submission before the
                    // form opens.
                    formError.value = null
                    // Set last, after every field has been filled from this location.
                    showCreateForm.value = true
                }
            }
            OutlinedButton(onClick = edit) {
                Text("Edit")
            }
            val directions = remember(context, location) {
                {
                    // The URL is built when the button is clicked, from the location captured at
                    // remember time. That is why context and location are the keys.
                    openExternalUrl(context, getDirectionsUrl(location))
                }
            }
            OutlinedButton(onClick = directions) {
                Text("Directions")
            }
            val mapsCta = remember(context, location) {
                {
                    // Uses the single-argument getGoogleMapsUrl overload, which runs a search
                    // query rather than dropping a labelled pin.
                    openExternalUrl(context, getGoogleMapsUrl(location))
                }
            }
            OutlinedButton(onClick = mapsCta) {
                Text("Maps")
            }
            // Stages the location for the delete confirmation.
            val deleteRequest = remember(pendingDeleteLocationId, location, pendingDeleteLocationName) {
                {
                    // Nothing is deleted here. The name is stored next to the id so the
                    // confirmation can show it.
                    pendingDeleteLocationId.value = location.id
                    pendingDeleteLocationName.value = location.name
                }
            }
            TextButton(onClick = deleteRequest) {
                Text("Delete")
            }
        }
        // The detail section is composed only while the caller reports this card as expanded.
        if (isExpanded) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Associated detail", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                // Blank parts are dropped. For example, line1 "12 Main St", city "Springfield",
                // state "IL", postal "62701" and country "" give two lines, "12 Main St" and
                // "Springfield, IL 62701".
                Text(
                    listOf(
                        location.address.line1,
                        "${location.address.city}, ${location.address.state} ${location.address.postalCode}",
                        location.address.country
                    ).filter { it.isNotBlank() }.joinToString("\n"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Notes that are null or blank produce no row.
                location.notes?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                location.mapInfo?.placemark?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (linkedItems.isNotEmpty()) {
                    Text("Linked items", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    // Each row is the name followed by whichever of internalCode, upc and gtin are
                    // non-null. For example, "Bolt" with internalCode "B-1" and the others null
                    // gives "Bolt • B-1". If all three codes are null, the inner list is empty,
                    // takeIf turns it into null, and only the name shows.
                    linkedItems.forEach { item ->
                        Text(
                            listOfNotNull(item.name, listOfNotNull(item.internalCode, item.upc, item.gtin).takeIf { it.isNotEmpty() }?.joinToString(" • ")).joinToString(" • "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                if (location.rackIds.isNotEmpty()) {
                    Text("Rack references", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    // Rack ids are shown raw, one per row, without looking them up.
                    location.rackIds.forEach { rackId ->
                        Text(rackId, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (recentInvoices.isNotEmpty()) {
                    Text("Recent invoices", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    // Subtotal and date are rendered with the caller's formatters, so the locale
                    // and pattern come from the caller. A row looks like "#1042 • <subtotal> •
                    // <date>".
                    recentInvoices.forEach { invoice ->
                        Text(
                            "#${invoice.displayNumber} • ${currencyFormatter.format(invoice.subtotal)} • ${dateFormatter.format(invoice.createdAt)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Shown only when all three lists are empty. Notes and the placemark do not count,
                // so this message can appear under them.
                if (linkedItems.isEmpty() && location.rackIds.isEmpty() && recentInvoices.isEmpty()) {
                    Text(
                        "No linked items, rack references, or invoice history are available for this location yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/** Where a place is searched: its coordinates when mapped, otherwise its name and address. */
private fun locationMapQuery(location: Location): String =
    location.coordinates?.let { "${it.latitude},${it.longitude}" }
        ?: listOf(location.name, formatFleetLocationAddress(location)).filter(String::isNotBlank).joinToString(", ")

/** Google Maps directions to the location, from wherever the device is. */
internal fun getDirectionsUrl(location: Location): String =
    "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(locationMapQuery(location))

/** Google Maps search for the location. */
internal fun getGoogleMapsUrl(location: Location): String =
    "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(locationMapQuery(location))

/** Google Maps pin at the coordinates, labelled. */
internal fun getGoogleMapsUrl(coordinates: GeoPointValue, label: String): String =
    "https://maps.google.com/?q=${coordinates.latitude},${coordinates.longitude}(" + Uri.encode(label) + ")"
