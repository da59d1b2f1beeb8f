package com.quatetia.journal.utils.pixabay

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface PixabayServices {

    /**
     * One page of picture hits; a null searchText lists every picture.
     */
    @GET("api/")
    fun getPixabayPicturesAsync(@Query("key") key: String, @Query("image_type") type: String,
                                @Query("pretty") pretty: Boolean, @Query("page") page: Int,
                                @Query("q") searchText: String?): Deferred<Response<PixabayPictures>>
}
