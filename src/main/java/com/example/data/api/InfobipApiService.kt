/*
 * Declares a Retrofit interface for sending SMS messages, fetching delivery reports and previewing
 * a message. Each call takes the Authorization header value as an argument. Callers get an
 * instance through create, then call the suspend methods and read success or error from the
 * returned Response.
 */
package com.example.data.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

interface InfobipApiService {
    @POST("/sms/3/messages")
    suspend fun sendSmsMessages(
        @Header("Authorization") authorization: String,
        @Body request: InfobipSmsRequestEnvelope
    ): Response<InfobipSmsResponseEnvelope>

    /**
     * Retrofit leaves null query parameters out of the URL, so with both ids null the request
     * carries only limit, which is 50 unless given.
     */
    @GET("/sms/3/reports")
    suspend fun getDeliveryReports(
        @Header("Authorization") authorization: String,
        @Query("bulkId") bulkId: String? = null,
        @Query("messageId") messageId: String? = null,
        @Query("limit") limit: Int = 50
    ): Response<InfobipReportsResponse>

    @POST("/sms/1/preview")
    suspend fun previewSmsMessage(
        @Header("Authorization") authorization: String,
        @Body request: InfobipPreviewRequest
    ): Response<InfobipPreviewResponse>

    companion object {
        fun create(baseUrl: String): InfobipApiService {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor().apply {
                    // BODY level logs whole request and response bodies. Only the header named
                    // below is masked.
                    level = HttpLoggingInterceptor.Level.BODY
                    // Keep credentials out of the log output
                    redactHeader("Authorization")
                })
                .build()

            // Retrofit requires a base URL that ends in a slash, so one is added when missing.
            // Each endpoint path starts with a slash, so it replaces any path in the base URL
            // rather than being appended to it.
            val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()

            return retrofit.create(InfobipApiService::class.java)
        }
    }
}
