// Stand-in for the V88 hardware module's local HTTP API (GET /status, POST /cmd with
// X-Command / X-API-Key), normally reached on the module's own Wi-Fi access point.
// GET /status answers without X-API-Key (a phone with no token yet) and refuses a wrong one;
// POST /cmd needs the right key.
// In memory, on 127.0.0.1 with a free port; command words from ModuleCommands.
package standin

import com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import tn.smartplus.mvr.network.ModuleCommands

/** Daemon threads, so a forgotten stand-in never keeps the JVM alive. */
internal fun daemonThreads(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }

internal fun isoUtc(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

private val RANDOM = SecureRandom()

/** Random printable token without space, '+', '/' or '#' (valid for CFG+T). */
fun randomModuleToken(length: Int = 24): String {
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
    return (1..length).map { alphabet[RANDOM.nextInt(alphabet.length)] }.joinToString("")
}

/** The module's status fields, as GET /status returns them (also the backend's "etat"). */
class ModuleState {
    var version = 88
    var r1 = 0
    var r2 = 0
    var pending1 = 0
    var pending2 = 0
    var interlock = 1
    var runSeconds = 10L
    var wifi = 1
    var mqtt = 1
    var clock = 1
    var fs = 1
    var dirty = 0
    var persistError = 0
    var heap = 30000L
    var minHeap = 20000L
    var accepted = 0L
    var rejected = 0L
    var last = ""
    var ca = 1
    var staged = 0
    var ssid = "MaBox"
    var muser = "mqttuser"
    var gatewayReceivedAt: String? = null

    fun relaysIdle() = r1 == 0 && r2 == 0 && pending1 == 0 && pending2 == 0

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("version", version)
        addProperty("r1", r1)
        addProperty("r2", r2)
        addProperty("pending1", pending1)
        addProperty("pending2", pending2)
        addProperty("interlock", interlock)
        addProperty("run_s", runSeconds)
        addProperty("wifi", wifi)
        addProperty("mqtt", mqtt)
        addProperty("clock", clock)
        addProperty("fs", fs)
        addProperty("dirty", dirty)
        addProperty("persist_error", persistError)
        addProperty("heap", heap)
        addProperty("min_heap", minHeap)
        addProperty("accepted", accepted)
        addProperty("rejected", rejected)
        addProperty("last", last)
        addProperty("ca", ca)
        addProperty("staged", staged)
        addProperty("ssid", ssid)
        addProperty("muser", muser)
        gatewayReceivedAt?.let { addProperty("gateway_received_at", it) }
    }
}

/**
 * Two outputs on real timers. Every method must be called holding [lock]; the timers take it too.
 * Motor mode (interlock=1): outputs exclusive, an output on stops after run_s at most.
 */
class RelayBank(private val state: ModuleState, private val scheduler: ScheduledExecutorService, private val lock: Any) {
    private val offTasks = arrayOfNulls<ScheduledFuture<*>>(3)
    private val startTasks = arrayOfNulls<ScheduledFuture<*>>(3)

    private fun set(output: Int, on: Int) { if (output == 1) state.r1 = on else state.r2 = on }
    private fun setPending(output: Int, p: Int) { if (output == 1) state.pending1 = p else state.pending2 = p }

    /** Output on; [seconds] null = the mode's default (run_s in motor mode, no end in lighting mode). */
    fun on(output: Int, seconds: Long? = null) {
        cancelStart(output)
        if (state.interlock == 1) off(3 - output)
        set(output, 1)
        offTasks[output]?.cancel(false)
        val duration = when {
            state.interlock == 1 -> minOf(seconds ?: state.runSeconds, state.runSeconds)
            else -> seconds
        }
        offTasks[output] = duration?.let {
            scheduler.schedule({ synchronized(lock) { set(output, 0); offTasks[output] = null } }, it, TimeUnit.SECONDS)
        }
    }

    /** Output on after [delaySeconds]; pendingN=1 meanwhile. */
    fun onAfter(output: Int, delaySeconds: Long) {
        cancelStart(output)
        if (state.interlock == 1) off(3 - output)
        setPending(output, 1)
        startTasks[output] = scheduler.schedule({
            synchronized(lock) { startTasks[output] = null; setPending(output, 0); on(output) }
        }, delaySeconds, TimeUnit.SECONDS)
    }

    fun off(output: Int) {
        cancelStart(output)
        offTasks[output]?.cancel(false)
        offTasks[output] = null
        set(output, 0)
    }

    fun allOff() { off(1); off(2) }

    private fun cancelStart(output: Int) {
        startTasks[output]?.cancel(false)
        startTasks[output] = null
        setPending(output, 0)
    }
}

/**
 * One module. [moduleId] is the cloud module id (LocalModuleCatalog matches on it).
 * Test knobs: [offline] (every request answers 503), [state] (firmware version, flags),
 * [restartDelayMillis] (how long the module is unreachable after apply/restart).
 */
class ModuleStandIn(
    val moduleId: String,
    apiToken: String = randomModuleToken(),
    ssid: String = "MaBox",
    mqttUser: String = "mqttuser",
    var restartDelayMillis: Long = 3000L,
) {
    val state = ModuleState().apply { this.ssid = ssid; muser = mqttUser }
    private val lock = Any()
    private val scheduler = Executors.newScheduledThreadPool(2, daemonThreads("module-$moduleId"))
    private val relays = RelayBank(state, scheduler, lock)
    private val factoryToken = apiToken

    /** Current API key (also the AP password); after an applied CFG+T only the new one works. */
    @Volatile var apiToken: String = apiToken
        private set
    var routerPassword = "motdepasse-box"
        private set
    var mqttHost = "mqtt.example"
        private set
    var mqttPassword = "mqtt-secret"
        private set
    /** The CA uploaded and applied (status ca=2), null with the firmware CA. */
    var caPem: String? = null
        private set

    /** Every request answers 503 while true. */
    @Volatile var offline = false
    /** True from an apply/restart until the module answers again. */
    @Volatile var restarting = false
        private set

    // Staged values (RAM only: lost on restart)
    private val stagedParams = linkedMapOf<String, String>()
    private var caUpload: StringBuilder? = null
    private var caExpectedLength = 0
    private var caExpectedCrc = ""
    private var stagedCa: String? = null

    // A plain socket server: the JDK's HttpServer cannot route "//status" (read as an authority),
    // and closing the socket makes the module truly unreachable during a restart.
    @Volatile private var server: ServerSocket? = null
    @Volatile private var stopped = false
    private val workers = Executors.newCachedThreadPool(daemonThreads("module-http-$moduleId"))
    private var port = 0
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): ModuleStandIn {
        bind(0)
        port = server!!.localPort
        return this
    }

    fun stop() {
        stopped = true
        server?.close()
        server = null
        scheduler.shutdownNow()
        workers.shutdownNow()
    }

    private fun bind(atPort: Int) {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), atPort))
        server = s
        workers.execute {
            while (!s.isClosed) {
                val socket = try { s.accept() } catch (e: IOException) { break }
                workers.execute { socket.use { serve(it) } }
            }
        }
    }

    /** One HTTP/1.1 exchange per connection (the app always sends "Connection: close"). */
    private fun serve(socket: Socket) {
        socket.soTimeout = 5000
        val input = BufferedInputStream(socket.getInputStream())
        fun line(): String? {
            val buf = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0) return if (buf.isEmpty()) null else buf.toString()
                if (c == '\n'.code) return buf.toString().trimEnd('\r')
                buf.append(c.toChar())
            }
        }
        val requestLine = line() ?: return
        val headers = mutableMapOf<String, String>()
        while (true) {
            val h = line() ?: break
            if (h.isEmpty()) break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':', "").trim()
        }
        headers["content-length"]?.toIntOrNull()?.let { n -> repeat(n) { input.read() } }
        val parts = requestLine.split(' ')
        val method = parts.getOrElse(0) { "" }
        val target = parts.getOrElse(1) { "" }.substringBefore('?')
        val path = "/" + target.trimStart('/')
        val (code, body, type) = respond(method, path, headers)
        val bytes = body.toByteArray(Charsets.UTF_8)
        val out = socket.getOutputStream()
        out.write(("HTTP/1.1 $code ${reason(code)}\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    private fun reason(code: Int) = when (code) {
        200 -> "OK"; 202 -> "Accepted"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 404 -> "Not Found"
        405 -> "Method Not Allowed"; 429 -> "Too Many Requests"; 503 -> "Service Unavailable"; else -> "Status"
    }

    private fun respond(method: String, path: String, headers: Map<String, String>): Triple<Int, String, String> {
        val text = "text/plain; charset=utf-8"
        if (offline) return Triple(503, "ERR offline", text)
        if (path != "/status" && path != "/cmd") return Triple(404, "ERR not found", text)
        val key = headers["x-api-key"]
        if (key != apiToken && (path != "/status" || key != null)) return Triple(401, "ERR auth", text)
        if (path == "/status") {
            if (method != "GET") return Triple(405, "ERR method", text)
            return Triple(200, synchronized(lock) { state.toJson().toString() }, "application/json")
        }
        if (method != "POST") return Triple(405, "ERR method", text)
        val (code, reply) = synchronized(lock) {
            val result = execute(headers["x-command"] ?: "")
            if (result.first in 200..299) state.accepted++ else state.rejected++
            state.last = result.second
            result
        }
        return Triple(code, reply, text)
    }

    // ── Commands ──────────────────────────────────────────────────────────────

    private class Refused(val code: Int, val text: String) : Exception(text)

    private fun fail(text: String, code: Int = 400): Nothing = throw Refused(code, text)
    private fun ok(command: String) = 200 to ModuleCommands.okReply(command)

    /** Runs [raw] holding the lock; returns (HTTP status, reply text). */
    private fun execute(raw: String): Pair<Int, String> = try {
        val cmd = raw.trim()
        if (cmd.isEmpty() || cmd.any { it.code !in 0x20..0x7E }) fail("ERR syntax")
        runCommand(cmd)
    } catch (e: Refused) {
        e.code to e.text
    }

    private fun number(text: String, range: LongRange): Long {
        val n = text.toLongOrNull() ?: fail("ERR syntax")
        if (n !in range) fail("ERR value")
        return n
    }

    private fun requireIdle() {
        if (state.dirty == 1 || !state.relaysIdle()) fail("ERR busy", 429)
    }

    private fun runCommand(cmd: String): Pair<Int, String> {
        val relay = Regex("R([12])\\+(ON|OFF|IN)(?:\\+(.*))?").matchEntire(cmd)
        when {
            cmd == ModuleCommands.ALL_OFF -> { relays.allOff(); return ok(cmd) }
            relay != null -> {
                if (state.dirty == 1) fail("ERR busy", 429)
                val output = relay.groupValues[1].toInt()
                val arg = relay.groups[3]?.value
                when (relay.groupValues[2]) {
                    "ON" -> relays.on(output, arg?.let { number(it, 1L..604800L) })
                    "OFF" -> if (arg == null) relays.off(output) else fail("ERR syntax")
                    else -> relays.onAfter(output, number(arg ?: fail("ERR syntax"), 1L..604800L))
                }
                return ok(cmd)
            }
            cmd == ModuleCommands.CLOCK_READ -> return 200 to "${ModuleCommands.REPLY_OK} ${ModuleCommands.CLOCK_READ} ${isoUtc(System.currentTimeMillis())}"
            cmd.startsWith(ModuleCommands.SET_RUN_SECONDS) -> {
                requireIdle()
                state.runSeconds = number(cmd.removePrefix(ModuleCommands.SET_RUN_SECONDS), 1L..600L)
                return ok(cmd)
            }
            cmd == ModuleCommands.MODE_MOTOR || cmd == ModuleCommands.MODE_LIGHTING -> {
                requireIdle()
                state.interlock = if (cmd == ModuleCommands.MODE_MOTOR) 1 else 0
                return ok(cmd)
            }
            cmd == ModuleCommands.RESET -> {
                relays.allOff()
                clearStaged()
                state.runSeconds = 10
                state.interlock = 1
                return ok(cmd)
            }
            cmd == ModuleCommands.RESTART -> { requireIdle(); restart(null); return 202 to ModuleCommands.okReply(cmd) }
            cmd == ModuleCommands.CFG_DEFAULT -> {
                requireIdle()
                restart {
                    apiToken = factoryToken; routerPassword = ""; mqttHost = "mqtt.example"; mqttPassword = ""
                    caPem = null; state.ca = 1; state.ssid = ""; state.muser = ""; state.runSeconds = 10; state.interlock = 1
                }
                return 202 to ModuleCommands.okReply(cmd)
            }
            cmd == ModuleCommands.CFG_CANCEL -> {
                if (state.staged == 0 && caUpload == null) fail("ERR nothing staged")
                clearStaged()
                return ok(cmd)
            }
            cmd == ModuleCommands.CFG_APPLY -> {
                if (state.staged == 0) fail("ERR nothing staged")
                requireIdle()
                val params = LinkedHashMap(stagedParams)
                val ca = stagedCa
                restart {
                    params[ModuleCommands.CFG_TOKEN]?.let { apiToken = it }
                    params[ModuleCommands.CFG_ROUTER_PASSWORD]?.let { routerPassword = it }
                    params[ModuleCommands.CFG_SSID]?.let { state.ssid = it }
                    params[ModuleCommands.CFG_MQTT_HOST]?.let { mqttHost = it }
                    params[ModuleCommands.CFG_MQTT_USER]?.let { state.muser = it }
                    params[ModuleCommands.CFG_MQTT_PASSWORD]?.let { mqttPassword = it }
                    if (ca != null) { caPem = ca; state.ca = 2 }
                }
                return 202 to ModuleCommands.okReply(cmd)
            }
            cmd.startsWith(ModuleCommands.CFG_CA_BEGIN) -> {
                requireIdle()
                val parts = cmd.removePrefix(ModuleCommands.CFG_CA_BEGIN).split("+")
                if (parts.size != 2) fail("ERR syntax")
                caExpectedLength = number(parts[0], 100L..4096L).toInt()
                if (!parts[1].matches(Regex("[0-9a-fA-F]{8}"))) fail("ERR value")
                caExpectedCrc = parts[1].lowercase()
                caUpload = StringBuilder()
                stagedCa = null
                state.staged = state.staged and 1
                return ok(cmd)
            }
            cmd.startsWith(ModuleCommands.CFG_CA_CHUNK) -> {
                val upload = caUpload ?: fail("ERR CA no upload")
                val chunk = cmd.removePrefix(ModuleCommands.CFG_CA_CHUNK)
                if (chunk.isEmpty() || chunk.length > 96 || upload.length + chunk.length > caExpectedLength) fail("ERR CA chunk")
                upload.append(chunk)
                return ok(cmd)
            }
            cmd == ModuleCommands.CFG_CA_END -> {
                val upload = caUpload ?: fail("ERR CA no upload")
                caUpload = null
                val pem = upload.toString().replace('|', '\n')
                val bytes = pem.toByteArray(Charsets.US_ASCII)
                if (bytes.size != caExpectedLength) fail("ERR CA incomplete")
                val crc = CRC32().apply { update(bytes) }.value
                if (String.format("%08x", crc) != caExpectedCrc) fail("ERR CA crc")
                val parsed = try {
                    CertificateFactory.getInstance("X.509").generateCertificates(ByteArrayInputStream(bytes))
                } catch (e: Exception) { null }
                if (!pem.contains("-----BEGIN CERTIFICATE-----") || parsed.isNullOrEmpty()) fail("ERR CA pem")
                stagedCa = pem
                state.staged = state.staged or 2
                return ok(cmd)
            }
            else -> {
                val prefix = listOf(
                    ModuleCommands.CFG_TOKEN, ModuleCommands.CFG_ROUTER_PASSWORD, ModuleCommands.CFG_MQTT_PASSWORD,
                    ModuleCommands.CFG_MQTT_USER, ModuleCommands.CFG_SSID, ModuleCommands.CFG_MQTT_HOST
                ).firstOrNull { cmd.startsWith(it) } ?: fail("ERR unsupported command")
                requireIdle()
                val value = cmd.removePrefix(prefix)
                validate(prefix, value)
                stagedParams[prefix] = value
                state.staged = state.staged or 1
                return ok(cmd)
            }
        }
    }

    private fun validate(prefix: String, value: String) {
        val printable = value.all { it.code in 0x20..0x7E }
        val ok = when (prefix) {
            ModuleCommands.CFG_TOKEN -> {
                if (value.length !in 8..63 || value.any { it.code !in 33..126 || it in "+/#" }) fail("ERR token invalid")
                true
            }
            ModuleCommands.CFG_ROUTER_PASSWORD -> printable && (value.isEmpty() || value.length in 8..63)
            ModuleCommands.CFG_SSID -> printable && value.length <= 32
            ModuleCommands.CFG_MQTT_HOST -> value.matches(Regex("[A-Za-z0-9._-]{1,64}"))
            else -> printable && value.length in 1..64
        }
        if (!ok) fail("ERR value")
    }

    private fun clearStaged() {
        stagedParams.clear()
        caUpload = null
        stagedCa = null
        state.staged = 0
    }

    /**
     * Saves (dirty=1), drops off the network for [restartDelayMillis], then answers again with
     * [applySettings] done, nothing staged, outputs off and counters back to zero (RAM).
     */
    private fun restart(applySettings: (() -> Unit)?) {
        state.dirty = 1
        restarting = true
        scheduler.schedule({
            server?.close()
            server = null
            scheduler.schedule({ comeBack(applySettings) }, restartDelayMillis, TimeUnit.MILLISECONDS)
        }, 200, TimeUnit.MILLISECONDS)
    }

    private fun comeBack(applySettings: (() -> Unit)?) {
        synchronized(lock) {
            applySettings?.invoke()
            relays.allOff()
            clearStaged()
            state.dirty = 0
            state.accepted = 0
            state.rejected = 0
            state.last = ""
            state.wifi = if (state.ssid.isNotEmpty()) 1 else 0
            state.mqtt = state.wifi
            state.clock = state.wifi
        }
        // The port is ours again once the old socket is closed; retry briefly if the OS lags.
        repeat(50) {
            if (stopped) return
            try {
                bind(port)
                restarting = false
                return
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        System.err.println("[ModuleStandIn $moduleId] port $port not available after restart")
    }
}
