package com.garvenia.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.POST

interface Api {


    @POST("oauth/signup")
   suspend fun signUp()

    companion object{

        private const val BASE_URL ="http://203.0.113.10/api/v1/"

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

            return  retrofit!!.create(Api::class.java)
        }
    }
}
