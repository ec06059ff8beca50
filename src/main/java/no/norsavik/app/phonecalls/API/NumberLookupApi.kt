/*
 * Starts an asynchronous phone-number lookup and routes the outcome to caller-supplied callbacks.
 * It returns the Retrofit Call so the caller can cancel it.
 */
package no.norsavik.app.phonecalls.API

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import no.norsavik.app.phonecalls.API.model.NumberLookupResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object NumberLookupApi {
    private val gsonParser: Gson = GsonBuilder().create()

    fun getNumberInfo(phoneNumber: String, onSuccess: (NumberLookupResponse?) -> Unit, onError: (Throwable?) -> Unit): Call<NumberLookupResponse> {
        val lookupCall: Call<NumberLookupResponse> = NumberLookupInterface.create().checkNumber(phoneNumber)
        lookupCall.enqueue(object : Callback<NumberLookupResponse> {
            // Network or conversion failures pass their Throwable on.
            override fun onFailure(call: Call<NumberLookupResponse>, t: Throwable) {
                onError(t)
            }

            override fun onResponse(call: Call<NumberLookupResponse>, response: Response<NumberLookupResponse>) {
                // A non-2xx status reports onError(null), so a null error means the server
                // answered with a failure code. On success the body itself may still be null.
                if (response.isSuccessful) {
                    onSuccess(response.body())
                } else {
                    onError(null)
                }
            }
        })
        return lookupCall
    }
}
