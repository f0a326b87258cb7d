/*
 * Renders one invoice as a card: a bold header, a one-line summary, and a toggle that reveals a
 * PDF button and one InfoCard per line item. Expansion is driven by a caller-owned MutableState
 * holding a single invoice id. Cards that share the same state therefore show at most one expanded
 * invoice at a time.
 */
package com.syriria.snaprack.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syriria.snaprack.android.data.Invoice
import java.text.SimpleDateFormat

@Composable
fun InvoiceCard(
    invoice: Invoice,
    formatter: SimpleDateFormat,
    expandedInvoiceId: MutableState<String?>,
    context: Context,
) {
    Card(
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("${invoice.displayNumber} • ${invoice.locationName}", fontWeight = FontWeight.SemiBold)
                // The subtotal uses two decimals, so 12.5 shows as "$12.50". String.format follows
                // the default locale, so the decimal separator can be a comma.
                Text(
                    "${invoice.kind.uppercase()} • ${invoice.lines.size} lines • ${formatter.format(invoice.createdAt)} • \$${String.format("%.2f", invoice.subtotal)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Clicking the toggle on the expanded card sets the state to null, which collapses
                // it. Clicking it on any other card replaces the stored id, which collapses the
                // previous card.
                TextButton(onClick = { expandedInvoiceId.value = if (expandedInvoiceId.value == invoice.id) null else invoice.id }) {
                    Text(if (expandedInvoiceId.value == invoice.id) "Hide payload" else "Inspect payload")
                }
                if (expandedInvoiceId.value == invoice.id) {
                    // The PDF button appears only when the URL is non-null, not blank, and not
                    // exactly "#".
                    if (!invoice.pdfUrl.isNullOrBlank() && invoice.pdfUrl != "#") {
                        OutlinedButton(onClick = { openInvoicePdfHandoff(context, invoice.pdfUrl) }) {
                            Icon(Icons.Outlined.OpenInNew, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text("Open Invoice PDF")
                        }
                    }
                    // Line items are shown in list order. Blank snapshot names fall back to a
                    // fixed label, and prices use the same two-decimal format as the subtotal.
                    invoice.lines.forEach { line ->
                        InfoCard(
                            title = line.nameSnapshot.ifBlank { "Unnamed line item" },
                            body = "Units ${line.units} • ${line.countingMode} • factor ${line.multiplier.factor} • \$${String.format("%.2f", line.price)}",
                        )
                    }
                }
            }
        },
    )
}

/** Hands the invoice PDF address to whatever app views it. */
internal fun openInvoicePdfHandoff(context: Context, pdfUrl: String) {
    // The URL is passed on unchanged. The only caller shown has already excluded blank values and
    // "#".
    openExternalUrl(context, pdfUrl)
}
