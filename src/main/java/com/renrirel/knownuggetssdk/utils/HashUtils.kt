/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters.
 */
package com.renrirel.knownuggetssdk.utils

import java.math.BigInteger
import java.security.MessageDigest

abstract class HashUtils {
    companion object {
        fun md5Hex(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            val hash = md.digest(input.toByteArray(Charsets.UTF_8))
            val number = BigInteger(1, hash)
            val sb = number.toString(16)
            // BigInteger drops leading zero digits, so padding puts them back and keeps the length
            // at 32.
            return sb.padStart(32, '0')
        }
    }
}
