/*
 * Builds one OkHttp client and a Gson-backed Retrofit VdApi on top of it. Both share an
 * interceptor that adds a JSON Accept header to each request, and also a Bearer Authorization
 * header when the session returns a non-blank token.
 */
package ru.norveza.core.network

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.norveza.core.auth.SessionStore
import ru.norveza.core.config.ApiConfig

class ApiClient(context: Context) {
    val session = SessionStore(context.applicationContext)
    /**
     * Reads the token afresh for every request, so a null or blank token sends the call without
     * Authorization.
     */
    private val auth = Interceptor { chain ->
        val token = session.tokenBlocking()
        val req = chain.request().newBuilder().apply {
            if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
            header("Accept", "application/json")
        }.build()
        chain.proceed(req)
    }
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(auth)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the same client, interceptor included, for requests made outside VdApi.
     */
    fun authorizedOkHttp(): OkHttpClient = client

    val api: VdApi = Retrofit.Builder()
        .baseUrl(ApiConfig.API_BASE)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(VdApi::class.java)
}
