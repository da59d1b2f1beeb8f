/*
 * Gson-mapped picture entry with its type and two image URLs, all nullable and null by default.
 */
package com.quatetia.journal.utils.pixabay

import com.google.gson.annotations.SerializedName

data class Hits(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("previewURL")
    var previewURL: String? = null,
    @SerializedName("webformatURL")
    var webformatURL: String? = null
)
