/*
 * Sends manual breadcrumbs and handled exceptions to Bugsnag, each tagged with a correlation id
 * from CorrelationId plus any caller-supplied entries. notifyError builds this map before calling
 * Bugsnag.notify, and the callback then writes the app name and every map entry onto the event.
 */
package no.norsavik.app.widget.utilities

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Event
import com.bugsnag.android.OnErrorCallback

class Logger {
    companion object {
        fun leaveBreadcrumb(message: String, additionalMetadata: MutableMap<String, Any>?) {
            // makeBasicMetadata returns a new map each call, so caller entries never carry over
            // between calls; putAll lets a caller key named correlationId replace the generated
            // one.
            var metadata = this.makeBasicMetadata()

            if (additionalMetadata != null && additionalMetadata.isNotEmpty()) {
                metadata.putAll(additionalMetadata)
            }

            Bugsnag.leaveBreadcrumb(
                message,
                metadata,
                BreadcrumbType.MANUAL
            )
        }

        fun notifyError(exception: Exception, additionalMetadata: MutableMap<String, Any>? = null) {
            var metadata = this.makeBasicMetadata()

            if (additionalMetadata != null && additionalMetadata.isNotEmpty()) {
                metadata.putAll(additionalMetadata)
            }

            // Returning true from onError keeps the event so it is delivered; returning false
            // would discard it.
            Bugsnag.notify(exception, object: OnErrorCallback {
                override fun onError(event: Event): Boolean {
                    setAppName(event)
                    // The explicit this@Companion label is needed because a bare this inside the
                    // object expression refers to the callback itself.
                    this@Companion.addMetadata(event, metadata)

                    return true
                }
            }
            )
        }

        private fun makeBasicMetadata(): MutableMap<String, Any> {
            return mutableMapOf(
                "correlationId" to CorrelationId.getCorrelationId(),
            )
        }

        private fun addMetadata(event: Event, metadata: MutableMap<String, Any>) {
            // Every entry lands under the single section ERROR METADATA, so keys must differ to
            // avoid overwriting each other.
            metadata.entries.forEach { metadatum ->
                event.addMetadata("ERROR METADATA", metadatum.key, metadatum.value)
            }
        }

        private fun setAppName(event: Event) {
            event.addMetadata("app", "name", "Android Widget")
        }

    }
}
