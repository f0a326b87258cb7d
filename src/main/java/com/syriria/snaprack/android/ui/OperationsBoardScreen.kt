package com.syriria.snaprack.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Operations → Board: the message threads (an empty state while there are none) and the way into each kind of work. */
@Composable
internal fun OperationsBoardScreen(model: SnapRackAppViewModel, onOpen: (OperationsSurface) -> Unit) {
    val messages by model.messages.collectAsStateWithLifecycle()
    val invoices by model.invoices.collectAsStateWithLifecycle()

    HeroCard(title = "Board", body = "${messages.size} messages • ${invoices.size} invoices")
    if (messages.isEmpty()) {
        InfoCard(title = "No messages", body = "Nothing is waiting on the board.")
    }
    messages.forEach { thread -> InfoCard(title = "${thread.title} • ${thread.status}", body = thread.body) }
    SurfaceEntryCard(title = OperationsSurface.Invoices.label, detail = "${invoices.size} invoices") { onOpen(OperationsSurface.Invoices) }
    SurfaceEntryCard(title = OperationsSurface.ItemIntake.label, detail = "Import items from a photo") { onOpen(OperationsSurface.ItemIntake) }
    SurfaceEntryCard(title = OperationsSurface.LocationIntake.label, detail = "Import locations from text or a file") { onOpen(OperationsSurface.LocationIntake) }
}
