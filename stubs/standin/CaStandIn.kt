// Stand-in for the public MQTT CA distribution endpoint
// (production: GET https://ca-distribution.example/api/v1/mqtt/ca, read by network/MqttCaDownloader.kt).
// Serves {mqtt_host, pem, pem_sha256} for a self-signed CA made at start-up, on 127.0.0.1.
package standin

import tn.smartplus.mvr.util.CaCertHelper
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * [https] false (default): plain HTTP; MqttCaDownloader accepts it with allowTestEndpoint=true.
 * [https] true: TLS with a server certificate for 127.0.0.1 signed by a local root; build the
 * downloader's client with [trustingClient] (or [clientCertificates]) so it trusts that root.
 */
class CaStandIn(
    val mqttHost: String = "mqtt.example",
    private val https: Boolean = false,
) {
    /** The distributed MQTT CA: basicConstraints CA, valid from one hour ago for one year. */
    val caCertificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("SmartPlus MQTT CA (stand-in)")
        .certificateAuthority(0)
        .validityInterval(System.currentTimeMillis() - 3_600_000L, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365))
        .build()

    /** The CA PEM, normalised as util/CaCertHelper.normalizePemString does (LF, one final "\n"). */
    val pem: String = CaCertHelper.normalizePemString(caCertificate.certificatePem())

    /** SHA-256 of the normalised PEM's ASCII bytes, 64 lowercase hex digits. */
    val pemSha256: String = MessageDigest.getInstance("SHA-256")
        .digest(pem.toByteArray(Charsets.US_ASCII)).joinToString("") { "%02x".format(it) }

    private val tlsRoot: HeldCertificate? = if (https) {
        HeldCertificate.Builder().commonName("SmartPlus test TLS root").certificateAuthority(0).build()
    } else null

    /** Trust material for a client of the HTTPS variant (null in HTTP mode). */
    val clientCertificates: HandshakeCertificates? = tlsRoot?.let {
        HandshakeCertificates.Builder().addTrustedCertificate(it.certificate).build()
    }

    private var server: HttpServer? = null

    /** Root of the server, e.g. http://127.0.0.1:PORT. */
    lateinit var baseUrl: String
        private set

    /** The URL to give MqttCaDownloader as its endpoint (with allowTestEndpoint = true). */
    val endpointUrl: String get() = "$baseUrl/api/v1/mqtt/ca"

    fun start(): CaStandIn {
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val s = if (tlsRoot != null) {
            val serverCert = HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .signedBy(tlsRoot)
                .build()
            val serverTls = HandshakeCertificates.Builder().heldCertificate(serverCert, tlsRoot.certificate).build()
            HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(serverTls.sslContext()) }
        } else {
            HttpServer.create(address, 0)
        }
        s.createContext("/") { ex ->
            try {
                val path = ex.requestURI.rawPath.trimEnd('/')
                val (code, body) = when {
                    ex.requestMethod != "GET" -> 405 to JsonObject().apply { addProperty("error", "METHOD_NOT_ALLOWED") }
                    !path.endsWith("/mqtt/ca") -> 404 to JsonObject().apply { addProperty("error", "NOT_FOUND") }
                    else -> 200 to JsonObject().apply {
                        addProperty("mqtt_host", mqttHost)
                        addProperty("pem", pem)
                        addProperty("pem_sha256", pemSha256)
                    }
                }
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                ex.responseHeaders.set("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.write(bytes)
            } finally {
                ex.close()
            }
        }
        s.executor = Executors.newCachedThreadPool(daemonThreads("ca-standin"))
        s.start()
        server = s
        baseUrl = "${if (tlsRoot != null) "https" else "http"}://127.0.0.1:${s.address.port}"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** An OkHttpClient (redirects off, as the downloader's default) that trusts this server. */
    fun trustingClient(builder: OkHttpClient.Builder = OkHttpClient.Builder()): OkHttpClient {
        builder.followRedirects(false).followSslRedirects(false)
        clientCertificates?.let { builder.sslSocketFactory(it.sslSocketFactory(), it.trustManager) }
        return builder.build()
    }
}
