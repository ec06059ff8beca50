/*
 * Holds the JSON body of a number lookup, and Gson fills it by matching each SerializedName to a
 * JSON key. Every property is nullable so that absent keys deserialize cleanly. The custom getters
 * turn null into an empty string or false, so readers never receive null, though the setters still
 * accept it.
 */
package no.norsavik.app.phonecalls.API.model

import com.google.gson.annotations.SerializedName

/**
 * Gson needs the no-argument constructor and the mutable backing fields to populate this class.
 */
class NumberLookupResponse {

    @SerializedName("address")
    var address: String? = null
        get() = field ?: ""

    @SerializedName("city")
    var city: String? = null
        get() = field ?: ""

    @SerializedName("companyName")
    var companyName: String? = null
        get() = field ?: ""

    @SerializedName("country")
    var country: String? = null
        get() = field ?: ""

    @SerializedName("created")
    var created: String? = null
        get() = field ?: ""

    /**
     * A missing or JSON null value reads as false, so callers cannot tell an absent flag from an
     * explicit false.
     */
    @SerializedName("electronicQuery")
    var electronicQuery: Boolean? = null
        get() = field ?: false

    @SerializedName("firstName")
    var firstName: String? = null
        get() = field ?: ""

    @SerializedName("href")
    var href: String? = null
        get() = field ?: ""

    @SerializedName("lastName")
    var lastName: String? = null
        get() = field ?: ""

    @SerializedName("manualQuery")
    var manualQuery: Boolean? = null
        get() = field ?: false

    @SerializedName("middleName")
    var middleName: String? = null
        get() = field ?: ""

    @SerializedName("phone")
    var phone: String? = null
        get() = field ?: ""

    @SerializedName("phoneBook")
    var phoneBook: Boolean? = null
        get() = field ?: false

    @SerializedName("postalCode")
    var postalCode: String? = null
        get() = field ?: ""

    @SerializedName("updated")
    var updated: String? = null
        get() = field ?: ""

}
