/*
 * Wraps the cause of an EmojiCompat load failure so it can be logged.
 */
package no.norsavik.app

class EmojiInitializationException(cause: Throwable?) : Exception(cause)
