/*
 * Renders an editable card for one draft invoice line and writes every edit back by replacing the
 * whole list held in draftLines. Each callback maps or filters the current list value and copies
 * only the entry whose id matches line.id, so other entries are left as they were. The card shows
 * the item name, then a row with mode and remove buttons, then quantity, an optional multiplier,
 * and price fields. Displayed values are read from the line parameter, not from draftLines, so the
 * caller must pass the current entry for typed text to show up.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Matching is by id alone, so if two entries in draftLines share line.id, every edit changes both
 * and Remove deletes both.
 */
@Composable
internal fun ColumnScope.InvoiceLineContent(line: DraftInvoiceLineState, draftLines: MutableState<List<DraftInvoiceLineState>>) {
    // The item name is the first child of a column with 16dp padding and 8dp gaps between
    // children.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {                                                                                Text(line.item.name, fontWeight = FontWeight.SemiBold)
                                                                                // Top alignment keeps the three buttons level at
                                                                                // their upper edges when their heights differ.
                                                                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                                                                    // Disabled while the line is already in "eachMode",
                                                                                    // so pressing it only switches from another mode.
                                                                                    // Switching keeps quantity, multiplier and price
                                                                                    // strings as they are. For example, a "caseMode"
                                                                                    // line with multiplierFactor "12" hides the
                                                                                    // multiplier field after this press, but the copy
                                                                                    // still holds "12", so pressing Case brings it back.
                                                                                    Button(
                                                                                        onClick = {
                                                                                            draftLines.value = draftLines.value.map { current ->
                                                                                                if (current.id == line.id) current.copy(countingMode = "eachMode") else current
                                                                                            }
                                                                                        },
                                                                                        enabled = line.countingMode != "eachMode"
                                                                                    ) { Text("Each") }
                                                                                    // Disabled while already in "caseMode". Selecting it
                                                                                    // shows the multiplier field below and relabels the
                                                                                    // quantity field as "Cases".
                                                                                    OutlinedButton(
                                                                                        onClick = {
                                                                                            draftLines.value = draftLines.value.map { current ->
                                                                                                if (current.id == line.id) current.copy(countingMode = "caseMode") else current
                                                                                            }
                                                                                        },
                                                                                        enabled = line.countingMode != "caseMode"
                                                                                    ) { Text("Case") }
                                                                                    // Drops the entry with this id from the list.
                                                                                    // Removing the last entry leaves an empty list.
                                                                                    TextButton(
                                                                                        onClick = {
                                                                                            draftLines.value = draftLines.value.filter { it.id != line.id }
                                                                                        }
                                                                                    ) { Text("Remove") }
                                                                                }
                                                                                // The quantity is stored as the raw typed string
                                                                                // with no parsing, so empty or non-numeric text
                                                                                // reaches the state unchanged. The label reads
                                                                                // "Cases" only for "caseMode". Any other
                                                                                // countingMode value, including "eachMode", shows
                                                                                // "Quantity".
                                                                                OutlinedTextField(
                                                                                    value = line.quantity,
                                                                                    onValueChange = {
                                                                                        draftLines.value = draftLines.value.map { current ->
                                                                                            if (current.id == line.id) current.copy(quantity = it) else current
                                                                                        }
                                                                                    },
                                                                                    modifier = Modifier.fillMaxWidth(),
                                                                                    label = { Text(if (line.countingMode == "caseMode") "Cases" else "Quantity") },
                                                                                    singleLine = true
                                                                                )
                                                                                // The multiplier field exists only in "caseMode". In
                                                                                // other modes the stored multiplierFactor stays in
                                                                                // the state but is neither shown nor editable.
                                                                                if (line.countingMode == "caseMode") {
                                                                                    OutlinedTextField(
                                                                                        value = line.multiplierFactor,
                                                                                        onValueChange = {
                                                                                            draftLines.value = draftLines.value.map { current ->
                                                                                                if (current.id == line.id) current.copy(multiplierFactor = it) else current
                                                                                            }
                                                                                        },
                                                                                        modifier = Modifier.fillMaxWidth(),
                                                                                        label = { Text("Multiplier") },
                                                                                        singleLine = true
                                                                                    )
                                                                                }
                                                                                // Like quantity, the price is kept as raw text. No
                                                                                // format or range is enforced here.
                                                                                OutlinedTextField(
                                                                                    value = line.price,
                                                                                    onValueChange = {
                                                                                        draftLines.value = draftLines.value.map { current ->
                                                                                            if (current.id == line.id) current.copy(price = it) else current
                                                                                        }
                                                                                    },
                                                                                    modifier = Modifier.fillMaxWidth(),
                                                                                    label = { Text("Price") },
                                                                                    singleLine = true
                                                                                )
                                                                            }
}
