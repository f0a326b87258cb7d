/*
 * Composable row content that shows an invoice picker item's name as plain text inside a button's
 * row.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syriria.snaprack.android.data.Item

internal class InvoicesItemButtonText(private val item: Item) {
    @Composable
    operator fun RowScope.invoke() {
        Text(item.name)
    }
}
