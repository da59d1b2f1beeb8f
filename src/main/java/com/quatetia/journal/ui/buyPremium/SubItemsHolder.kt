/*
 * Immutable holder that groups three display strings: a title, a price and a duration.
 */
package com.quatetia.journal.ui.buyPremium

data class SubItemsHolder(
        val title : String,
        val price : String,
        val duration : String
)
