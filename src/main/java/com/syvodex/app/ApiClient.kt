/*
 * Builds the one Retrofit service used by every call and turns error responses into a single
 * user-facing message. The client adds a JSON Accept header, logs full bodies with the
 * Authorization header hidden, and uses short connect, read and write timeouts.
 */
package com.syvodex.app

import com.google.gson.JsonParser
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    /** The system property syvodex.api.url, when set, points the app at another server. */
    private val BASE_URL = System.getProperty("syvodex.api.url") ?: "https://syvodex.example/api/"

    /**
     * Lazy, so the client and service are built once, on first access, and then shared.
     */
    val instance: ApiService by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
            redactHeader("Authorization")
        }
        // The header interceptor runs before logging, so logged requests already show the Accept
        // header.
        val client = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("Accept", "application/json")
                    .build()
                chain.proceed(req)
            })
            .addInterceptor(logging)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** First validation error or the message from an error body, else the HTTP code. */
    fun errorMessage(response: Response<*>): String {
        return try {
            // A missing body, non-JSON text or a non-object top level throws below and ends in the
            // catch with the HTTP-code text.
            val raw = response.errorBody()?.string() ?: ""
            val json = JsonParser.parseString(raw).asJsonObject
            if (json.has("errors") && json.get("errors").isJsonObject) {
                val errs = json.get("errors").asJsonObject
                // Takes the first listed field: for {"errors":{"amount":["Too small"]}} the result
                // is Too small; an empty list falls through to message.
                val firstKey = errs.entrySet().firstOrNull()?.value
                if (firstKey != null && firstKey.isJsonArray && firstKey.asJsonArray.size() > 0) {
                    return firstKey.asJsonArray[0].asString
                }
            }
            if (json.has("message")) json.get("message").asString
            else "সার্ভার এরর (${response.code()})"
        } catch (e: Exception) {
            "সার্ভার এরর (${response.code()})"
        }
    }
}
