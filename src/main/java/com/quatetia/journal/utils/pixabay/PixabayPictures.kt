/*
 * Gson-mapped search response: result counts plus the nullable list of hits for one page.
 */
package com.quatetia.journal.utils.pixabay

import com.google.gson.annotations.SerializedName

data class PixabayPictures(
    @SerializedName("total")
    var total: Int? = null,
    @SerializedName("totalHits")
    var totalHits: Int? = null,
    @SerializedName("hits")
    var hits: ArrayList<Hits>? = null
)
