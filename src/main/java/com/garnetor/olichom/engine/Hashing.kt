/*
 * Returns the SHA-256 of text's UTF-8 bytes as lowercase hex, two digits per byte.
 */
package com.garnetor.olichom.engine

import java.security.MessageDigest

object Hashing {
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
