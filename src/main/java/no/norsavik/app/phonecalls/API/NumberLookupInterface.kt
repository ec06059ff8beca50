/*
 * Declares the Retrofit endpoint for number lookups and builds the HTTP client behind it. Every
 * request passes through an interceptor that adds a Basic Authorization header. Each create() call
 * builds a new Retrofit instance and OkHttp client.
 */
package no.norsavik.app.phonecalls.API

import android.util.Base64

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import no.norsavik.app.phonecalls.API.model.NumberLookupResponse

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

interface NumberLookupInterface {

    /**
     * The number is placed into the path as given, so it must already be in the form the endpoint
     * expects.
     */
    @GET("nrop/{number}")
    fun checkNumber(
            @Path("number") number: String
    ): Call<NumberLookupResponse>

    companion object {
        fun create(): NumberLookupInterface {
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(createOkHttpClient())
                    .baseUrl("https://api.nrop.no/")
                    .build()
            return retrofit.create(NumberLookupInterface::class.java)
        }

        // Encodes the fixed user:password pair as Base64 without line wraps and prefixes it with
        // "Basic ". It returns an empty string if the charset is unsupported.
        internal fun getAuthorizationDigest(): String {
            try {
                val user = "API_USER"
                val pass = "API_PASSWORD"
                val authString = "$user:$pass"
                val data = authString.toByteArray(charset("UTF-8"))
                val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
                return "Basic " + base64
            } catch (e: UnsupportedEncodingException) {
                return ""
            }

        }

        fun createOkHttpClient(): OkHttpClient {
            val httpClient = OkHttpClient.Builder()
            // Rebuilds each request with the same URL and sets the header, replacing any existing
            // Authorization value.
            httpClient.addInterceptor { chain ->
                val request = chain.request()
                val url = request.url()
                val builder = request.newBuilder().url(url).header("Authorization", getAuthorizationDigest())

                return@addInterceptor try {
                    chain.proceed(builder.build())
                } catch (e: Exception) {
                    // Any exception from the rest of the chain, network errors included, reaches
                    // callers wrapped in ApiInitException.
                    throw ApiInitException(e)
                }
            }
            // Only the read timeout is set, so connect and write timeouts keep OkHttp's defaults.
            httpClient.readTimeout(10, TimeUnit.SECONDS)
            return httpClient.build()
        }
    }
}
