package com.quatetia.journal.api

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseApp
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Retrofit needs the base URL to end in "/"; relative paths such as "oauth/signup" then
     * resolve under api/v1/. The address is the setting R.string.quotes_api_url (this machine by default).
     */
    private val BASE_URL: String = BaseApp.context.getString(R.string.quotes_api_url)
private var apiService : JournalAppServices? = null
    /**
     * Builds the service on the first call and returns that same instance afterwards.
     */
    fun getInstance() : JournalAppServices{
        if (apiService == null) {
            val okHttpClient = makeOkHttpClient()
            val retroFitService = makeRetrofitService(okHttpClient)
            apiService = retroFitService.create(JournalAppServices::class.java)
        }
        return apiService!!;
    }

    private fun makeRetrofitService(okHttpClient: OkHttpClient): Retrofit {
        return  Retrofit.Builder().baseUrl(BASE_URL).client(okHttpClient).addCallAdapterFactory(
            CoroutineCallAdapterFactory()).addConverterFactory(
            GsonConverterFactory.create()).build()
    }

    private fun makeOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        // Keep credentials (auth headers and form bodies with passwords) out of the logs
        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        // Both headers carry credentials on JournalAppServices calls; at HEADERS level their
        // values print as redacted.
        loggingInterceptor.redactHeader("token")
        loggingInterceptor.redactHeader("vAuthKey")
        // Read and connect timeouts are 60 s each; cache(null) turns off HTTP response caching.
        return OkHttpClient.Builder().addInterceptor(loggingInterceptor).readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).cache(null).build()

    }
}
