/*
 * Declares the Retrofit endpoints for guest signup and the quotes list. Each method returns a
 * Deferred that the coroutine call adapter completes with the full Response, so callers must check
 * the HTTP status themselves. The nonce, timestamp and token headers are passed in on every call.
 */
package com.quatetia.journal.api

import com.quatetia.journal.viewModel.GenericResponse
import com.quatetia.journal.viewModel.ResponseListData
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface JournalAppServices {

    @Headers("Content-Type:application/x-www-form-urlencoded","lang:en")
    @POST("oauth/signup")
    @FormUrlEncoded
fun guestSignUpAsync(@Header("nonce") nonce: String, @Header("timestamp") timeStamp: String,
                         @Header("token") token: String, @Field("vName") vName: String, @Field("vPassword") vPassword: String,
                         @Field("vDeviceToken") vDeviceToken: String, @Field("eDeviceType") eDeviceType: String,
                         @Field("tiUserType") tiUserType: String): Deferred<Response<GenericResponse>>

    @Headers("Content-Type:application/x-www-form-urlencoded","lang:en")
    @GET("quotes/list")
  fun getQuotesListAsync(@Header("nonce") nonce: String, @Header("token") token: String, @Header("vAuthKey") vAuth: String?,
                 @Header("timestamp") timeStamp: String,@Query("timestamp") timestamp: Int): Deferred<Response<ResponseListData>>

}
