package no.norsavik.app

import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap

/** A promise as the bridge makes it, recording how it settled. */
class RecordingPromise {
  var resolved: Any? = null
  var rejection: ReadableMap? = null
  var settled = 0
  val promise = PromiseImpl({ args -> resolved = args[0]; settled++ }, { args -> rejection = args[0] as ReadableMap; settled++ })
}
