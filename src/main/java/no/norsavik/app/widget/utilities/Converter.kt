/*
 * Static helpers for byte-size labels, byte/string conversion through ISO-8859-1, and
 * seconds-to-milliseconds.
 */
package no.norsavik.app.widget.utilities

import java.math.RoundingMode
import java.nio.charset.Charset
import java.text.DecimalFormat

class Converter {

    companion object {

        /**
         * Divides by 1024 twice for MB, and once more above 999. For example, 1572864 gives "1.5
         * MB", 1073741824 gives 1024 and then "1 GB", and 1.99 floors to "1.9".
         */
        fun convertBytes(bytes: Long): String {
            val kiloByte = 1024.0
            var number = bytes / kiloByte / kiloByte
            var scale = " MB"
            if (number > 999) {
                number /= kiloByte
                scale = " GB"
            }

            if (number % 1 == 0.0) {
                return "${number.toInt()}$scale"
            } else {
                val df = DecimalFormat("#.#")
                df.roundingMode = RoundingMode.FLOOR
                return "${df.format(number)}$scale"
            }
        }

        /**
         * ISO-8859-1 maps each byte from 0 to 255 to exactly one char, so any byte array survives
         * a round trip through String.
         */
        fun convertByteArrayToString(byteArray: ByteArray): String {
            val charset = Charset.forName("ISO-8859-1")
            return String(byteArray, charset)
        }

        fun convertStringToByteArray(string: String): ByteArray {
            val charset = Charset.forName("ISO-8859-1")
            return string.toByteArray(charset)
        }

        fun convertSecondsToMilliseconds(seconds: Int): Int {
            return seconds * 1000
        }
    }
}
