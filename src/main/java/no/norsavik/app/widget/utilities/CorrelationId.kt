/*
 * Holds one process-wide correlation ID, a lowercase random UUID made when the class loads, which
 * callers can replace with a fresh UUID or an explicit value.
 */
package no.norsavik.app.widget.utilities

import java.util.Locale
import java.util.UUID

class CorrelationId {

    companion object {

        private var correlationId = UUID.randomUUID().toString().lowercase(Locale.ENGLISH)

        fun newCorrelationId() {
            correlationId = UUID.randomUUID().toString().lowercase(Locale.ENGLISH)
        }

        fun getCorrelationId(): String {
            return correlationId
        }

        fun setCorrelationId(correlationId: String) {
            this.correlationId = correlationId
        }
    }
}
