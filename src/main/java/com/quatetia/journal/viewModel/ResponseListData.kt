/*
 * Holds a response code, a message and a list of QuotesCategoryList.
 */
package com.quatetia.journal.viewModel

data class ResponseListData(

    var responseCode: Int? = 0,
    var responseMessage: String? = null,
    var reponse_data: ArrayList<QuotesCategoryList>? = null
){
}
