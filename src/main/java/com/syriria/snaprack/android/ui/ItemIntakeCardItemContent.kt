/*
 * Renders one lazy-list row: it looks up the key and draft at the given index and shows them in a
 * Card through ItemIntakeCardCandidateContent, passing along the shared selection state and load
 * callback.
 */
package com.syriria.snaprack.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syriria.snaprack.android.data.ItemDraft

internal class ItemIntakeCardItemContent(
    private val items: List<Pair<String, ItemDraft>>,
    private val selectedKeys: MutableState<List<String>>,
    private val onLoadCandidate: (ItemDraft) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the bounds of items.
        val (key, draft) = items[index]
        Card {
            ItemIntakeCardCandidateContent(
                key = key,
                selectedKeys = selectedKeys,
                draft = draft,
                onLoadCandidate = onLoadCandidate,
            )
        }
    }
}
