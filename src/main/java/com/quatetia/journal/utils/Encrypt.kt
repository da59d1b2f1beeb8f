package com.quatetia.journal.utils

import java.security.MessageDigest
import java.util.UUID

/**
 * Request-signing values of the quotes API, sent as the headers "nonce", "timestamp" and "token".
 * One nonce and one timestamp (epoch seconds) are made per process, and the token is the SHA-256 hex
 * of nonce + timestamp, so a token read at any time matches the nonce and timestamp sent beside it.
 */
object Encrypt {

    @JvmField
    val nonce: String = UUID.randomUUID().toString().replace("-", "")

    @JvmField
    val timestamp: Long = System.currentTimeMillis() / 1000

    @JvmField
    val tokenNonceAndTimeStamp: String = MessageDigest.getInstance("SHA-256")
        .digest((nonce + timestamp).toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun getNonce(): String = nonce

    fun getTimestamp(): Long = timestamp
}
