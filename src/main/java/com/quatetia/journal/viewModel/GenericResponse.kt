/*
 * A mutable response holder whose code defaults to 0 and whose other fields default to null.
 */
package com.quatetia.journal.viewModel

data class GenericResponse(
    var responseCode: Int? = 0,
    var responseMessage: String? = null,
    var responseData: ResponseData? = null
)
