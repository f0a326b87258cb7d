/*
 * Orders company memberships by company name, ignoring letter case.
 */
package com.syriria.snaprack.android.data

import java.util.Comparator

private class CompanyMembershipNameComparator : Comparator<CompanyMembership> {
    override fun compare(
        first: CompanyMembership,
        second: CompanyMembership,
    ): Int {
        // Both names are lowercased first, so "acme" and "Acme" compare as equal (0).
        return first.companyName.lowercase().compareTo(second.companyName.lowercase())
    }
}
