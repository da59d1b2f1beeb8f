package com.quatetia.journal.utils.pixabay

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.quatetia.journal.data.sharedPref.PrefManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object PixabayApiClient {
    /**
     * The picture service's address is the setting "pixabay_url"; by default it is the stand-in
     * server on this machine (stubs/com/pixabay).
     */
    private const val DEFAULT_URL = "http://127.0.0.1:8093/"
    private var apiService: PixabayServices? = null
    private var baseUrl = ""

    /**
     * Builds the service again only when the address setting has changed.
     */
    fun getInstance(): PixabayServices {
        val url = PrefManager.sharedPreferences.getString("pixabay_url", DEFAULT_URL)!!
        if (apiService == null || url != baseUrl) {
            baseUrl = url
            apiService = Retrofit.Builder().baseUrl(url).addCallAdapterFactory(
                CoroutineCallAdapterFactory()).addConverterFactory(
                GsonConverterFactory.create()).build().create(PixabayServices::class.java)
        }
        return apiService!!
    }

    /**
     * The key the picture service gave: the setting "pixabay_key", empty until it is set.
     */
    fun getKey(): String = PrefManager.sharedPreferences.getString("pixabay_key", "")!!
}
