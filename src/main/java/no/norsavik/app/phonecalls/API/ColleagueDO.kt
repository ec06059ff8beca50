/*
 * Turns colleague records coming from React Native into ColleagueDO objects and builds a lookup
 * table from them, keyed by a normalised phone number. Each field is read from the input map by a
 * fixed key, and any missing or wrongly typed value falls back to an empty string.
 * createColleagueList wraps each array entry and indexes it by the Long that numberAsLong
 * produces.
 */
package no.norsavik.app.phonecalls.API

import android.util.Log

import com.facebook.react.bridge.ReadableArray

import java.util.HashMap

class ColleagueDO(inputDict: Map<String, Any?>) {
    val number: Long = numberAsLong(inputDict.get("phoneNumber") as? String)
    val name: String = inputDict.get("name") as? String ?: ""
    val email: String = inputDict.get("email") as? String ?: ""
    val departement: String = inputDict.get("department") as? String ?: ""
    val id: String = inputDict.get("id") as? String ?: ""
    /**
     * Reads the flag only when it arrives as a String, and "true" in any case gives true; a
     * Boolean value or anything else gives false.
     */
    val isAvailable: Boolean = (inputDict.get("isAvailable") as? String ?: "").toBoolean()

    companion object {
        // Entries that are not maps are read as colleagues built from an empty map.
        fun createColleagueList(inputColleagues: ReadableArray): Map<Long, ColleagueDO> {
            val colleagues = HashMap<Long, ColleagueDO>()

            inputColleagues.toArrayList().forEach { entry ->
                Log.d("PHONECALL:", "Got colleague " + entry)
                val colleague = ColleagueDO(entry as? HashMap<String, Any?> ?: HashMap())
                // Colleagues sharing a normalised number collide, and the later entry replaces the
                // earlier one.
                colleagues.put(colleague.number, colleague)
            }

            return colleagues
        }

        // Examples: "+47 123 45 678" becomes 4712345678, "0047 12345678" becomes 4712345678, and
        // "12345678" becomes 4712345678; input with non-digits left over yields 0.
        fun numberAsLong(inputNumber: String?): Long {
            return (" ".toRegex())
                    .replace(inputNumber ?: "0", "") // Removes spaces
                    .replaceFirst("\\+".toRegex(), "") // Remove '+' sign, eventually
                    .let { if (it.startsWith("00")) it.substring(2) else it } // 0047 => 47
                    .let { if (it.length < 8 && !it.startsWith("47")) "47" + it else if (it.length == 8) "47" + it else it } // If it is a norwegian number with no countrycode, add it
                    .toLongOrNull() ?: 0L
        }
    }
}
