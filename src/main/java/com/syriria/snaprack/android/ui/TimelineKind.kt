/*
 * Timeline categories, each pairing a lowercase key with a user-facing label.
 */
package com.syriria.snaprack.android.ui

internal enum class TimelineKind(val key: String, val label: String) {
    All("all", "Everything"),
    Invoice("invoice", "Invoices"),
    Snapshot("snapshot", "Rack snapshots"),
    Action("action", "Company actions")
}
