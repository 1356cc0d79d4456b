/*
 * Downloads a JSON description of the MQTT broker's certificate authority over HTTPS, reading no
 * more than a fixed byte limit. It accepts the response only if the host field, the PEM text, the
 * published SHA-256 and every parsed certificate pass their checks. The constructor refuses any
 * endpoint other than the production constant unless allowTestEndpoint is set. The default client
 * follows no redirects, so the request stays on the configured URL. download runs the blocking
 * call on the IO dispatcher and returns the host with the processed certificate only after all
 * checks pass; most rejections are raised as IOException.
 */
package tn.smartplus.mvr.network

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import tn.smartplus.mvr.util.CaCertHelper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

/**
 * Client minimal du point de distribution public. Le transport HTTPS est
 * obligatoire : OkHttp applique les certificats Android et un autre endpoint
 * n'est accepté que si allowTestEndpoint est vrai.
 */
class MqttCaDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val endpoint: String = PRODUCTION_ENDPOINT,
    private val allowTestEndpoint: Boolean = false,
) {
    init {
        // Construction fails with IllegalArgumentException, so a non-production URL needs an
        // explicit opt-in.
        require(allowTestEndpoint || endpoint == PRODUCTION_ENDPOINT) {
            "Source CA refusee : le backend HTTPS de production est impose"
        }
    }

    /**
     * The blocking execute() call runs on Dispatchers.IO, so calling download from the main thread
     * does not block it.
     */
    suspend fun download(): DownloadedMqttCa = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(endpoint)
            .get()
            .header("Accept", "application/json")
            .build()
        // use closes the response on every exit, including each throw below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Distribution CA indisponible (HTTP ${response.code})")
            val body = response.body ?: throw IOException("Reponse CA vide")

            // contentLength is -1 when the length is not declared; that value passes here and is
            // caught by the streaming check below.
            if (body.contentLength() > MAX_RESPONSE_BYTES) {
                throw IOException("Reponse CA trop volumineuse")
            }
            val output = ByteArrayOutputStream()
            body.byteStream().use { input ->
                val buffer = ByteArray(1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // A running total is checked before each write, so the buffer never exceeds
                    // the limit: 8000 bytes already held plus a 300-byte read gives 8300, which is
                    // over 8192 and is rejected.
                    if (output.size() + count > MAX_RESPONSE_BYTES) {
                        throw IOException("Reponse CA trop volumineuse")
                    }
                    output.write(buffer, 0, count)
                }
            }

            // Any parse failure, including a top-level value that is not an object, is reported as
            // the same IOException.
            val json = try {
                JsonParser.parseString(output.toString(Charsets.UTF_8.name())).asJsonObject
            } catch (e: Exception) {
                throw IOException("Format de reponse CA incorrect")
            }
            val host = json.get("mqtt_host")?.asString ?: throw IOException("Hote MQTT manquant")
            val pem = json.get("pem")?.asString ?: throw IOException("Certificat manquant")
            val publishedHash = json.get("pem_sha256")?.asString ?: throw IOException("Empreinte CA manquante")
            // The host may contain only lowercase letters, digits, dots and hyphens, up to 253
            // characters, with no empty label from a double dot. Uppercase names are rejected
            // rather than normalized.
            if (
                host.isBlank() ||
                host.length > 253 ||
                !host.matches(Regex("[a-z0-9.-]+")) ||
                host.contains("..")
            ) {
                throw IOException("Hote MQTT invalide dans la distribution")
            }
            val processed = CaCertHelper.processCertificateText(pem)
                .getOrElse { throw IOException("Certificat CA non valide : ${it.message}") }
            // Only one or two certificates in the PEM are accepted.
            if (processed.certCount !in 1..2) throw IOException("Un ou deux certificats CA requis")
            // Colons are stripped and letters lowered, so "AB:CD:…" becomes "abcd…". The published
            // value must already be exactly 64 lowercase hex characters to match.
            val actualHash = processed.sha256Fingerprint.replace(":", "").lowercase()
            if (!publishedHash.matches(Regex("[a-f0-9]{64}")) || actualHash != publishedHash) {
                throw IOException("L'empreinte CA ne correspond pas au contenu telecharge")
            }
            // The normalized PEM is parsed again with the platform factory so that each
            // certificate can be inspected, and the count is checked against this parse too.
            val certificates = CertificateFactory.getInstance("X.509")
                .generateCertificates(processed.normalizedPem.toByteArray(Charsets.US_ASCII).inputStream())
            if (certificates.size !in 1..2) throw IOException("Nombre de CA non autorise")
            certificates.forEach {
                val x509 = it as? X509Certificate ?: throw IOException("Format X.509 requis")
                // basicConstraints is -1 for a certificate that is not a CA, so end-entity
                // certificates are refused.
                if (x509.basicConstraints < 0) {
                    throw IOException("Le certificat distribue n'est pas une autorite CA")
                }
                try {
                    // Validity is checked against the device clock at the time of download.
                    x509.checkValidity()
                } catch (e: Exception) {
                    throw IOException("Certificat CA expire ou pas encore valide")
                }
            }

            DownloadedMqttCa(host, processed)
        }
    }

    companion object {
        const val PRODUCTION_ENDPOINT = "https://ca-distribution.example/api/v1/mqtt/ca"
        /**
         * The 8192-byte limit applies to both the declared length and the bytes actually read.
         */
        const val MAX_RESPONSE_BYTES = 8 * 1024
    }
}
