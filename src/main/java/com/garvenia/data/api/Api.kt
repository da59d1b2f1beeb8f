/*
 * Declares a Retrofit endpoint interface with a companion that caches one shared Retrofit instance
 * using a Gson converter and a base URL taken from app resources. getRetrofitClient builds that
 * instance on first use and creates an Api from it. setRetrofit can replace or clear the cache;
 * the next call rebuilds it if cleared.
 */
package com.garvenia.data.api

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseApp
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.POST

interface Api {


    @POST("oauth/signup")
   suspend fun signUp()

    companion object{

        // The setting R.string.quotes_api_url (this machine by default)
        private val BASE_URL = BaseApp.context.getString(R.string.quotes_api_url)

        private var retrofit : Retrofit? = null

        fun getRetrofit() : Retrofit? {
            return retrofit
        }


        fun setRetrofit(retrofit: Retrofit?) {
            Api.retrofit = retrofit
        }

        fun getRetrofitClient() : Api{

            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(BASE_URL)
                    .build()
            }

            // Each call creates a new Api proxy, while the cached Retrofit is reused.
            return  retrofit!!.create(Api::class.java)
        }
    }
}
