/*
 * Carries a normalized PEM, its ASCII byte count, checksums, certificate count and 96-character
 * chunks.
 */
package tn.smartplus.mvr.util

data class NormalizedCertificate(
    val normalizedPem: String,
    val length:        Int,
    val crc32Hex:      String,
    val sha256Fingerprint: String,
    val certCount:     Int,
    val chunks:        List<String>
)
