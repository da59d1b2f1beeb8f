/*
 * Holds user fields as mutable nullable properties; numeric ones default to 0, text ones to null.
 */
package com.quatetia.journal.viewModel

data class ResponseData(
    var iUserId: Int? = 0,
    var vName: String? = null,
    var vEmailId: String? = null,
    var tiUserType: Int? = 0,
    var vGuestId: String? = null,
    var vAuthKey: String? = null,
    var tiSubscrptionStatus: Int? = 0,
    var defaultImg: String? = null
)
