package org.acra.sender

/**
 * Thrown by [org.acra.sender.g_2] senders when a report could not be sent.
 */
class h_2(message: String?, cause: Throwable?) : Exception(message, cause)
