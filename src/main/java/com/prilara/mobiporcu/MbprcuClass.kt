/*
 * Declares a Retrofit HTTP API for a login, a synchronization check and a synchronization upload,
 * and builds a client for it. create() wires a lenient Gson converter and a long-timeout OkHttp
 * client into Retrofit; each method returns a Call the caller must execute or enqueue.
 */
package com.prilara.mobiporcu

import com.prilara.mobiporcu.MbprcuModel.SynchroResult

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MbprcuClass {

    @FormUrlEncoded
    @POST("/verif_user.asp")
    fun login(
        @Field("user_code") username: String,
        @Field("pwd") password: String
    ): Call<String>

    @GET("/check_synchro.asp")
    fun check_synchro(
        @Query("user_code") user_code: String,
        @Query("last_dbts") last_dbts:String
    ): Call<String>

    /**
     * user_code and last_dbts travel in the query string while the JSON payload goes in the form
     * body; the reply is parsed into SynchroResult.
     */
    @FormUrlEncoded
    @POST("/synchro.asp")
    fun synchro(
        @Query("user_code") user_code: String,
        @Query("last_dbts") last_dbts: String,
        @Field("synchro_json") synchro_json: String
    ): Call<SynchroResult>
    companion object {
        fun create() : MbprcuClass {

            // Lenient mode lets the converter accept responses that are not strictly valid JSON.
            val gson = Gson().newBuilder().setLenient().create()
            // callTimeout bounds the whole call, so a 30-second connect plus a 180-second read
            // (210 seconds) is still cut off at 180 seconds.
            val httpClient = okhttp3.OkHttpClient.Builder()
                .callTimeout(3, TimeUnit.MINUTES)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)

            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                // The system property mbprcu.server points runs and tests at another server
                .baseUrl(System.getProperty("mbprcu.server", "https://www.herd-sync.example/"))
                .client(httpClient.build())
                .build()

            return retrofit.create(MbprcuClass::class.java)
        }
    }
}
