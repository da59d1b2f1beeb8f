/*
 * One subscription record: plan title, order id, start and end dates.
 */
package com.quatetia.journal.ui.buyPremium

data class PurchaseHolder(
    val purchaseTitle: String,
    val orderId: String,
    val startDate: String,
    val endDate: String
)
