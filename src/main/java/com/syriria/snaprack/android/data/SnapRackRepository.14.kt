package com.syriria.snaprack.android.data

/**
 * Holds only the private SharedQaCompany pairing; exposes no public members.
 */
class SnapRackRepository {
    // Pairs a company's id with its display name.
    private data class SharedQaCompany(
        val id: String,
        val name: String
    )

}
