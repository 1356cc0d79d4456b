package tn.smartplus.mvr.util

import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.zip.CRC32
import kotlin.text.Charsets

object CaCertHelper {

    /**
     * Transforme un fichier certificat (DER ou PEM) en texte PEM pur.
     * Extrait, valide, calcule la taille et génère la somme de contrôle CRC32.
     */
    fun processCertificate(rawBytes: ByteArray): Result<NormalizedCertificate> = try {
        // 1. Détection du format DER (binaire brut)
        val textContent = if (isDerFormat(rawBytes)) {
            convertDerToPem(rawBytes)
        } else {
            // Malformed UTF-8 turns into replacement characters, which the ASCII check then
            // rejects.
            String(rawBytes, java.nio.charset.StandardCharsets.UTF_8)
        }

        // 2. Normalisation des sauts de ligne (compatibilité Windows / Linux)
        val normalizedPem = normalizePemString(textContent)

        // 3. Vérification ASCII du certificat généré
        val asciiEncoder = Charsets.US_ASCII.newEncoder()
        require(asciiEncoder.canEncode(normalizedPem)) {
            "Le certificat contient des caractères non-ASCII"
        }

        // 4. Conversion en octets ASCII pur pour les calculs de CRC32 et Taille
        val asciiBytes = normalizedPem.toByteArray(Charsets.US_ASCII)

        // 5. Vérification de la structure du bloc PEM
        require(normalizedPem.contains("-----BEGIN CERTIFICATE-----") &&
                normalizedPem.contains("-----END CERTIFICATE-----")) {
            "Le contenu ne contient pas de certificat X.509 valide (bloc BEGIN/END manquant)"
        }

        // 6. Validation par analyse via Java CertificateFactory
        val certFactory = CertificateFactory.getInstance("X.509")
        // Concatenated PEM blocks yield several certificates, counted in certCount.
        val certs = certFactory.generateCertificates(asciiBytes.inputStream()).toList()
        require(certs.isNotEmpty()) {
            "Aucun certificat X.509 valide n'a pu être parsé"
        }

        // 7. Vérification de la taille limite de la chaîne
        require(asciiBytes.size >= 100) {
            "Certificat trop court (${asciiBytes.size} octets < 100 octets)"
        }
        // Both bounds are inclusive, so 100 to 4096 bytes of normalized PEM pass.
        require(asciiBytes.size <= 4096L) {
            "Taille du certificat supérieure à 4096 octets (${asciiBytes.size} octets). " +
                    "Fournir uniquement le certificat racine/CA nécessaire, pas toute la chaîne."
        }

        // 8. Calcul de la somme de contrôle CRC32
        val crcValue = computeCrc32Hex(asciiBytes)

        // 9. Calcul de l'empreinte SHA-256 au format lisible XX:YY:ZZ...
        val sha256Str = computeSha256Fingerprint(asciiBytes)

        // 10. Découpage en chunks de 96 caractères
        // Le séparateur personnalisé '|' préserve les sauts de ligne tout en permettant le découpage
        val pemWithSep = normalizedPem.replace("\n", "|")
        // Each '|' counts as one character. A 1000-character PEM gives ten 96-character chunks and
        // a final 40-character one.
        val chunks = pemWithSep.chunked(96)

        Result.success(
            NormalizedCertificate(
                normalizedPem = normalizedPem,
                length = asciiBytes.size,
                crc32Hex = crcValue,
                sha256Fingerprint = sha256Str,
                certCount = certs.size,
                chunks = chunks
            )
        )
    } catch (e: Exception) {
        // Catches both require failures and CertificateException, so callers get a Result.failure
        // instead of an exception.
        Result.failure(e)
    }

    fun processCertificateText(text: String): Result<NormalizedCertificate> {
        val rawBytes = text.toByteArray(java.nio.charset.StandardCharsets.UTF_8)
        return processCertificate(rawBytes)
    }

    fun isDerFormat(bytes: ByteArray): Boolean {
        if (bytes.size < 2) return false
        // Le premier octet doit être 0x30 (tag SEQUENCE ASN.1)
        if (bytes[0] != 0x30.toByte()) return false
        // Le deuxième octet doit indiquer une longueur valide
        return when {
            // Longueur courte (< 0x80) ou longueur longue sur 1 ou 2 octets
            bytes[1] == 0x82.toByte() || bytes[1] == 0x81.toByte() || bytes[1].toInt() > 0 -> {
                // PEM text starting with '0' also begins with 0x30. A dash run within the first 40
                // bytes marks it as text.
                val textPrefix = String(bytes.take(40).toByteArray(), Charsets.US_ASCII)
                !textPrefix.contains("-----")
            }
            else -> false
        }
    }

    /**
     * Keeps only the first certificate. The MIME encoder adds no trailing newline, hence the
     * explicit one before END.
     */
    fun convertDerToPem(derBytes: ByteArray): String {
        val certFactory = CertificateFactory.getInstance("X.509")
        val cert = certFactory.generateCertificate(derBytes.inputStream()) as X509Certificate
        val base64Der = Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.US_ASCII))
            .encodeToString(cert.encoded)
        return "-----BEGIN CERTIFICATE-----\n$base64Der\n-----END CERTIFICATE-----\n"
    }

    /**
     * Convertit "\r\n" et "\r" en "\n"
     * Supprime les espaces de fin de ligne (trailing whitespace)
     * Supprime les lignes vides au début (avant BEGIN)
     * Ajoute un "\n" final unique
     */
    fun normalizePemString(raw: String): String {
        // trim() drops outer blank lines, so the result ends with exactly one "\n". Empty input
        // gives "\n".
        return raw
            .replace("\r\n", "\n")
            .replace("\r",   "\n")
            .split("\n")
            .map  { it.trimEnd() }
            .filterIndexed { index, line -> index != 0 || line.isNotEmpty() }
            .joinToString("\n")
            .trim()
            .let { if (it.endsWith("\n")) it else "$it\n" }
    }

    fun computeCrc32Hex(bytes: ByteArray): String {
        val crc32 = CRC32()
        crc32.update(bytes)
        // Lowercase and zero-padded, so 0x1A2B gives "00001a2b".
        return String.format("%08x", crc32.value)
    }

    fun computeSha256Fingerprint(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(bytes)
        // Bytes format unsigned, so the 32 digest bytes give 95 characters including colons.
        return hashBytes.joinToString(":") { b ->
            String.format("%02X", b)
        }
    }
}
