/*
 * Base64-encodes the UTF-8 bytes of a string. encode converts the string and wraps the result of
 * toBase64. That method packs each group of up to three bytes into one 24-bit value and writes one
 * alphabet character per 6-bit slice, with an '=' for each byte missing from the last group.
 */
package com.gardavio.android.armada.utility

import java.io.ByteArrayOutputStream

/**
 * Encode to Base64.
 */
object Base64Encoder {

    fun encode(source: String): String {
        val encoded = toBase64(source.toByteArray())
        return String(encoded)
    }

    private fun toBase64(input: ByteArray): ByteArray {
        val reference = (('A'..'Z') + ('a'..'z') + ('0'..'9') + '+' + '/').toCharArray()
        val output = ByteArrayOutputStream()

        var length = 0
        var padding = 0
        var i = 0
        while (i < input.size) {
            // The first byte takes bits 16–23, and missing later bytes stay zero and count as
            // padding. For example, "Ma" gives 0x4D6100. That value yields the three digits T, W
            // and E, plus one '=', to make "TWE=".
            var value = (0xFF and input[i].toInt()) shl 16 and 0x00FFFFFF
            if (i + 1 < input.size) {
                value = value or (0xFF and input[i + 1].toInt() shl 8)
            } else {
                padding++
            }
            if (i + 2 < input.size) {
                value = value or (0xFF and input[i + 2].toInt())
            } else {
                padding++
            }
            var digit = 0
            while (digit < 4 - padding) {
                output.write(reference[value and 0x00FC0000 shr 18].toInt())
                value = value shl 6
                digit++
            }

            i += 3
        }

        while (length++ < padding) {
            output.write('='.toInt())
        }
        return output.toByteArray()
    }
}
