/*
 * Compares dot-separated numeric version strings segment by segment; a non-numeric segment throws
 * NumberFormatException.
 */
package com.solrivia.ktx

fun String.nullIfEmpty(): String? = this.ifEmpty { null }

@Throws(NumberFormatException::class)
fun String.compareVersions(other: String): Int {
    val v1 = this.split('.')
    val v2 = other.split('.')
    val semVerCount = maxOf(v1.size, v2.size)

    for (i in 0 until semVerCount) {
        val ver1 = if (i < v1.size) v1[i] else null
        val ver2 = if (i < v2.size) v2[i] else null

        if (ver1 != null && ver2 != null) {
            val d = ver1.toInt().compareTo(ver2.toInt())
            if (d != 0) return d
        } else if (ver1 == null && ver2 == null) {
            return 0
        } else if (ver1 == null && ver2?.toInt() != 0) {
            return -1
        } else if (ver2 == null && ver1?.toInt() != 0) {
            return 1
        }
    }
    return 0
}

@JvmName("compareVersionsArgs")
fun compareVersions(a: String, b: String): Int = a.compareVersions(b)
