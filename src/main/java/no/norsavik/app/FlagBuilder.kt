/*
 * Builds PendingIntent flag sets: GetMutable picks FLAG_MUTABLE or FLAG_IMMUTABLE, and
 * GetUpdateCurrentFlag ORs FLAG_UPDATE_CURRENT onto that, defaulting to immutable.
 */
package no.norsavik.app

import android.app.PendingIntent

class FlagBuilder {
  companion object {

    fun GetDefaultFlag(isMutable: Boolean = false): Int {
      return GetMutable(isMutable)
    }

    fun GetUpdateCurrentFlag(isMutable: Boolean = false): Int {
      return GetDefaultFlag(isMutable) or  PendingIntent.FLAG_UPDATE_CURRENT
    }

    fun GetMutable(isMutable: Boolean): Int {
      return if (isMutable)
        PendingIntent.FLAG_MUTABLE
      else
        PendingIntent.FLAG_IMMUTABLE
    }

  }
}
