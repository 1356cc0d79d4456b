package tn.smartplus.mvr.network

/**
 * Command words of the V88 module's local API (POST /cmd, header X-Command).
 *
 * The words are defined here once; the app and the module stand-in both use them.
 * Values are appended after the last '+' of a prefix and may themselves contain '+'
 * (SSID, CA chunk), so a command is recognised by its prefix, never by splitting.
 *
 * Success replies are "OK <word>" (see [okReply]); failures are the firmware's "ERR ..."
 * texts that MvrMqttClient.translateFirmwareError translates.
 */
object ModuleCommands {

    // ── Outputs (relays 1 = up, 2 = down) ──────────────────────────────────────
    /** Both outputs off, pending starts cancelled. */
    const val ALL_OFF = "R+OFF"

    /** Output on: for run_s seconds in motor mode (interlock=1), until stopped in lighting mode. */
    fun outputOn(output: Int): String = "R$output+ON"

    /** Output off, its pending start cancelled. */
    fun outputOff(output: Int): String = "R$output+OFF"

    /** Output on for [seconds] (1..604800); in motor mode capped at run_s. */
    fun outputOnFor(output: Int, seconds: Long): String = "R$output+ON+$seconds"

    /** Output on after [seconds] (1..604800); pendingN=1 until it starts, then as [outputOn]. */
    fun outputOnIn(output: Int, seconds: Long): String = "R$output+IN+$seconds"

    // ── Clock ─────────────────────────────────────────────────────────────────
    /** Reads the module clock; reply "OK CLOCK <yyyy-MM-ddTHH:mm:ssZ>". */
    const val CLOCK_READ = "CLOCK"

    // ── Operating settings (applied at once, refused while an output is busy) ──
    const val SET_RUN_SECONDS = "SET+RUN+"
    const val MODE_MOTOR = "SET+MODE+MOTOR"
    const val MODE_LIGHTING = "SET+MODE+LIGHT"

    /** Motor maximum duration, 1..600 s (status field run_s). */
    fun motorDuration(seconds: Int): String = "$SET_RUN_SECONDS$seconds"

    /** Motor mode = outputs exclusive (interlock=1); lighting mode = independent (interlock=0). */
    fun outputMode(motor: Boolean): String = if (motor) MODE_MOTOR else MODE_LIGHTING

    // ── Staged configuration (status staged bit0 params, bit1 CA) ──────────────
    /** API token, also the AP password: 8..63 printable characters without space, '+', '/', '#'. */
    const val CFG_TOKEN = "CFG+T+"
    /** Router Wi-Fi password: empty or 8..63 printable characters. */
    const val CFG_ROUTER_PASSWORD = "CFG+W+"
    /** MQTT password. */
    const val CFG_MQTT_PASSWORD = "CFG+P+"
    /** MQTT user. */
    const val CFG_MQTT_USER = "CFG+U+"
    /** Router SSID: 0..32 printable characters; empty = access point only. */
    const val CFG_SSID = "CFG+S+"
    /** MQTT broker host: 1..64 characters of [A-Za-z0-9._-]. */
    const val CFG_MQTT_HOST = "CFG+H+"
    /** CA upload start: "CFG+CA+BEGIN+<length>+<crc32 hex>" (NormalizedCertificate.length / crc32Hex). */
    const val CFG_CA_BEGIN = "CFG+CA+BEGIN+"
    /** One CA chunk (NormalizedCertificate.chunks, '|' = newline, at most 96 characters), in order. */
    const val CFG_CA_CHUNK = "CFG+CA+DATA+"
    /** CA upload end: length, CRC32 and PEM are checked, then the CA is staged. */
    const val CFG_CA_END = "CFG+CA+END"
    /** Saves everything staged and restarts the module (answer 202, then unreachable a few seconds). */
    const val CFG_APPLY = "CFG+APPLY"
    /** Drops everything staged. */
    const val CFG_CANCEL = "CFG+CANCEL"
    /** Factory settings (never sent while MaintenanceDialogPolicy.isFactoryResetEnabled() is false). */
    const val CFG_DEFAULT = "CFG+DEFAULT"

    fun token(value: String): String = CFG_TOKEN + value
    fun routerPassword(value: String): String = CFG_ROUTER_PASSWORD + value
    fun mqttPassword(value: String): String = CFG_MQTT_PASSWORD + value
    fun mqttUser(value: String): String = CFG_MQTT_USER + value
    fun ssid(value: String): String = CFG_SSID + value
    fun mqttHost(value: String): String = CFG_MQTT_HOST + value
    fun caBegin(length: Int, crc32Hex: String): String = "$CFG_CA_BEGIN$length+$crc32Hex"
    fun caChunk(chunk: String): String = CFG_CA_CHUNK + chunk

    // ── System ────────────────────────────────────────────────────────────────
    /** Restart without saving (staged values are lost). */
    const val RESTART = "SYS+RESTART"
    /** Operating reset: outputs off, staged values dropped, run_s=10, interlock=1; network settings kept. */
    const val RESET = "SYS+RESET"

    // ── Cloud actions (POST modules/{id}/commands, BackendApiClient.sendCommand) ──
    /** Output on; the module runs it for run_s seconds (10 s by default). */
    const val CLOUD_OUTPUT_ON = "relay_on"
    /** Output off (both outputs when no output argument is given). */
    const val CLOUD_OUTPUT_OFF = "relay_off"
    /** Both outputs off. */
    const val CLOUD_ALL_OFF = "all_off"
    /** Argument key naming the output (1 or 2), as ActionPlan.sortie. */
    const val CLOUD_ARG_OUTPUT = "sortie"
    val CLOUD_ACTIONS: Set<String> = setOf(CLOUD_OUTPUT_ON, CLOUD_OUTPUT_OFF, CLOUD_ALL_OFF)

    fun cloudOutputArguments(output: Int): Map<String, Any> = mapOf(CLOUD_ARG_OUTPUT to output)

    // ── Replies ───────────────────────────────────────────────────────────────
    const val REPLY_OK = "OK"

    /** Prefixes followed by a value; the value (possibly secret) is never echoed in a reply. */
    val VALUE_PREFIXES: List<String> = listOf(
        CFG_TOKEN, CFG_ROUTER_PASSWORD, CFG_MQTT_PASSWORD, CFG_MQTT_USER, CFG_SSID, CFG_MQTT_HOST,
        CFG_CA_BEGIN, CFG_CA_CHUNK, SET_RUN_SECONDS
    )

    /** The word that names [command] in replies: its prefix without the value, or the command itself. */
    fun commandWord(command: String): String {
        val trimmed = command.trim()
        return VALUE_PREFIXES.firstOrNull { trimmed.startsWith(it) }?.removeSuffix("+") ?: trimmed
    }

    /** Success reply the module gives to [command], e.g. "OK CFG+T" for "CFG+T+secret". */
    fun okReply(command: String): String = "$REPLY_OK ${commandWord(command)}"

    /** True when [reply] is the success reply to [command]. */
    fun isOkReply(command: String, reply: String): Boolean = reply.trim().startsWith(okReply(command))

    /** The time carried by the reply to [CLOCK_READ], or null. */
    fun clockFromReply(reply: String): String? =
        reply.trim().takeIf { it.startsWith("$REPLY_OK $CLOCK_READ ") }
            ?.removePrefix("$REPLY_OK $CLOCK_READ ")?.trim()?.takeIf { it.isNotEmpty() }
}
