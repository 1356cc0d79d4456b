/*
 * Persists a fleet of MvrModule profiles, per-module MQTT drafts and per-module recovery
 * envelopes. Each is split into non-secret JSON in SharedPreferences and secret material in an
 * ISecureStorage vault. Fleet secrets live in one versioned vault bundle named after the
 * fleet_version counter in preferences. A save therefore writes and read-back-verifies a new
 * bundle before moving that pointer, then tries to delete older bundles. Drafts and recovery
 * envelopes follow the same pattern (write, verify, then commit metadata) and try to restore the
 * previous vault or preference state when a later step fails. Every public method runs under one
 * lock and reports outcomes as Result values, and loads also migrate older layouts into the
 * current one.
 */
package tn.smartplus.mvr.security

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.IOException
import tn.smartplus.mvr.model.MqttDraft
import tn.smartplus.mvr.model.MvrModule
import tn.smartplus.mvr.model.V88RecoveryEnvelope
import tn.smartplus.mvr.model.V88RecoveryMeta
import tn.smartplus.mvr.model.V88RecoveryPhase

/**
 * Secure storage is nullable. When it is null, every method that handles secrets returns a
 * SecurityException failure before reading or writing anything. deleteModule fails the same way
 * through its call to loadModules. The one Gson instance is used for every serialisation and
 * parse.
 */
class LocalFleetRepository(
    private val prefs: SharedPreferences,
    private val secureStorage: ISecureStorage?,
    private val gson: Gson = Gson()
) {
    /**
     * modules_json holds the fleet with secrets blanked, and fleet_version names the active vault
     * bundle fleet_secrets_v<version>. The three legacy keys are read only when modules_json is
     * absent or blank.
     */
    companion object {
        const val PREF_MODULES_JSON = "modules_json"
        const val PREF_FLEET_VERSION = "fleet_version"

        const val PREF_LEGACY_NAME = "name"
        const val PREF_LEGACY_API_TOKEN = "api_token"
        const val PREF_LEGACY_MODULE_ID = "module_id"
    }

    /**
     * Single monitor for every public method. saveModule and deleteModule call loadModules and
     * saveModules while already holding it, which works because JVM monitors are reentrant. A
     * load-modify-save sequence through this instance is therefore not interleaved with another
     * thread's write.
     */
    private val repoLock = Any()

    /**
     * Highest fleet version this instance has committed, seeded from preferences at construction.
     * saveModules takes the max of it and the stored version before incrementing, so a new bundle
     * key does not reuse a version this instance already committed, even if the stored
     * fleet_version reads lower.
     */
    @Volatile
    private var lastDurableVersion: Long = prefs.getLong(PREF_FLEET_VERSION, 0L)

    /**
     * Returns the fleet with secrets filled in, by one of three paths. A non-blank modules_json is
     * decoded and hydrated from the vault. Otherwise a single default module is built from a
     * plaintext legacy token in preferences, or failing that from the encrypted legacy_token
     * entry. The legacy paths always call saveModules and the modules_json path does when
     * migration is needed, so a load can write and bump fleet_version.
     */
    fun loadModules(): Result<List<MvrModule>> = synchronized(repoLock) {
        if (secureStorage == null) {
            return Result.failure(SecurityException("Stockage sécurisé indisponible : accès à la flotte refusé"))
        }

        val modulesJson = prefs.getString(PREF_MODULES_JSON, null)
        if (modulesJson != null && modulesJson.isNotBlank()) {
            val modules: List<MvrModule>
            try {
                // The anonymous TypeToken subclass keeps the List<MvrModule> element type at
                // runtime, so Gson builds MvrModule objects rather than generic maps.
                val listType = object : TypeToken<List<MvrModule>>() {}.type
                // fromJson yields null for input such as the JSON literal null, and the elvis
                // turns that into a parse failure. Any thrown exception, including a syntax error,
                // is wrapped as JsonParseException with the cause kept.
                modules = gson.fromJson<List<MvrModule>>(modulesJson, listType)
                    ?: return Result.failure(JsonParseException("Le JSON des modules a été désérialisé en liste nulle"))
            } catch (e: Exception) {
                return Result.failure(
                    JsonParseException("Erreur de lecture du JSON des modules : ${e.message}", e)
                )
            }

            // An empty fleet, for example "[]", returns at once: no vault read, no migration
            // write, and the version is left untouched.
            if (modules.isEmpty()) {
                return Result.success(emptyList())
            }

            // Version 0 means no versioned bundle has been committed, so secrets, if any, sit
            // under per-uid keys. Any positive version must have a complete, decryptable bundle,
            // or the whole load fails.
            val currentVersion = prefs.getLong(PREF_FLEET_VERSION, 0L)
            val secretsMap: Map<String, ModuleSecretEntry>?
            
            if (currentVersion > 0L) {
                // Example: fleet_version 7 reads the vault entry fleet_secrets_v7.
                val bundleKey = "fleet_secrets_v$currentVersion"
                val readResult = secureStorage.readSecret(bundleKey)
                if (readResult is SecureReadResult.Failure) {
                    return Result.failure(SecurityException("Échec de déchiffrement des secrets version $currentVersion : ${readResult.cause.message}", readResult.cause))
                }
                if (readResult is SecureReadResult.KeyNotFound) {
                    return Result.failure(SecurityException("Bundle actif $bundleKey absent du stockage sécurisé"))
                }
                // The cast cannot fail here because Failure and KeyNotFound have both returned
                // above, leaving only Success.
                val bundleJson = (readResult as SecureReadResult.Success).value
                if (bundleJson.isBlank()) {
                    return Result.failure(SecurityException("Bundle actif $bundleKey vide"))
                }

                // A null payload (JSON null) or a payload decoded without its secrets field yields
                // a null map, which is rejected just below.
                secretsMap = try {
                    val payloadType = object : TypeToken<FleetSecretsPayload>() {}.type
                    val payload = gson.fromJson<FleetSecretsPayload>(bundleJson, payloadType)
                    payload?.secrets
                } catch (e: Exception) {
                    return Result.failure(SecurityException("Payload de secrets version $currentVersion corrompu : ${e.message}", e))
                }

                if (secretsMap == null) {
                    return Result.failure(SecurityException("Payload de secrets version $currentVersion désérialisé en map nulle"))
                }

                // Every module listed in modules_json must have an entry in the bundle. Example:
                // uids [a, b] with a bundle holding only a fails and names [b], instead of
                // hydrating b with blank secrets.
                val moduleUids = modules.map { it.uid }
                val missingUids = moduleUids.filter { !secretsMap.containsKey(it) }
                if (missingUids.isNotEmpty()) {
                    return Result.failure(SecurityException("Bundle actif version $currentVersion incomplet : secrets manquants pour UIDs $missingUids"))
                }
            } else {
                secretsMap = null
            }

            val hydratedModules = modules.map { m ->
                var apiToken: String
                var mqttPassword: String
                var wifiPassword: String

                // Chooses the secret source per module: the active bundle when versioned, the
                // three per-uid vault keys when unversioned. An entry that exists but holds blanks
                // still falls through to the JSON values below.
                if (currentVersion > 0L && secretsMap != null) {
                    val secretEntry = secretsMap[m.uid]
                    apiToken = secretEntry?.apiToken ?: ""
                    mqttPassword = secretEntry?.mqttPassword ?: ""
                    wifiPassword = secretEntry?.wifiPassword ?: ""
                } else if (currentVersion == 0L) {
                    val readToken = secureStorage.readSecret("${m.uid}_token")
                    if (readToken is SecureReadResult.Failure) {
                        return Result.failure(SecurityException("Échec de déchiffrement du jeton pour '${m.name}' : ${readToken.cause.message}", readToken.cause))
                    }
                    apiToken = (readToken as? SecureReadResult.Success)?.value ?: ""

                    val readMqtt = secureStorage.readSecret("${m.uid}_mqttpwd")
                    if (readMqtt is SecureReadResult.Failure) {
                        return Result.failure(SecurityException("Échec de déchiffrement du mot de passe MQTT pour '${m.name}' : ${readMqtt.cause.message}", readMqtt.cause))
                    }
                    mqttPassword = (readMqtt as? SecureReadResult.Success)?.value ?: ""

                    val readWifi = secureStorage.readSecret("${m.uid}_wifipwd")
                    if (readWifi is SecureReadResult.Failure) {
                        return Result.failure(SecurityException("Échec de déchiffrement du mot de passe Wi-Fi pour '${m.name}' : ${readWifi.cause.message}", readWifi.cause))
                    }
                    wifiPassword = (readWifi as? SecureReadResult.Success)?.value ?: ""
                } else {
                    apiToken = ""
                    mqttPassword = ""
                    wifiPassword = ""
                }

                // Blank secrets fall back to whatever the module JSON itself carries, which covers
                // a modules_json that still holds plaintext secrets. Example: an empty bundle
                // token with JSON token X gives X.
                if (apiToken.isBlank()) {
                    apiToken = m.apiToken
                }
                if (mqttPassword.isBlank()) {
                    mqttPassword = m.mqttPassword
                }
                if (wifiPassword.isBlank()) {
                    wifiPassword = m.wifiPassword
                }

                // copy leaves the decoded modules untouched; the hydrated copies are what gets
                // returned and possibly re-saved.
                m.copy(
                    apiToken = apiToken,
                    mqttPassword = mqttPassword,
                    wifiPassword = wifiPassword
                )
            }

            // Migration runs when the fleet is unversioned, or when any module as decoded from
            // modules_json (not its hydrated copy) still holds a plaintext secret. saveModules
            // then writes a new bundle and a blanked modules_json. The next load with a complete
            // bundle and no plaintext therefore skips this step.
            val needsMigration = currentVersion == 0L || (modules.any { it.apiToken.isNotBlank() || it.mqttPassword.isNotBlank() || it.wifiPassword.isNotBlank() })
            if (needsMigration) {
                // A failed migration save fails the whole load rather than returning the hydrated
                // list.
                val saveResult = saveModules(hydratedModules)
                if (saveResult.isFailure) {
                    val e = saveResult.exceptionOrNull()
                    return Result.failure(SecurityException("Échec de migration des secrets : ${e?.message}", e))
                }
            }

            return Result.success(hydratedModules)
        }

        // With no usable modules_json, one default module is built from the legacy name and
        // module_id preferences. The name defaults to "Volet 1" and the id to an empty string.
        val name = prefs.getString(PREF_LEGACY_NAME, "Volet 1") ?: "Volet 1"
        val id = prefs.getString(PREF_LEGACY_MODULE_ID, "") ?: ""
        var legacyToken = prefs.getString(PREF_LEGACY_API_TOKEN, "") ?: ""

        // A plaintext token in preferences takes priority; the vault's legacy_token entry is then
        // never read.
        if (legacyToken.isNotBlank()) {
            val defaultModules = listOf(
                MvrModule(
                    name = name,
                    id = id,
                    apiToken = legacyToken,
                    output1Name = "Sortie 1 · Montée",
                    output2Name = "Sortie 2 · Descente"
                )
            )
            val saveResult = saveModules(defaultModules)
            return if (saveResult.isSuccess) {
                try {
                    // The plaintext token is removed only after saveModules succeeded, so a failed
                    // save leaves it for the next load to retry. A failed or throwing removal is
                    // ignored, and the next load finds modules_json and never reaches this branch.
                    prefs.edit().remove(PREF_LEGACY_API_TOKEN).commit()
                } catch (_: Exception) {}
                Result.success(defaultModules)
            } else {
                val e = saveResult.exceptionOrNull()
                Result.failure(e ?: IOException("Échec d'initialisation de la flotte locale"))
            }
        }

        // KeyNotFound yields an empty token, but a decryption Failure stops the load before any
        // default fleet is written.
        val legacyResult = secureStorage.readSecret("legacy_token")
        legacyToken = when (legacyResult) {
            is SecureReadResult.KeyNotFound -> ""
            is SecureReadResult.Failure ->
                return Result.failure(SecurityException("Échec de lecture du jeton historique chiffré 'legacy_token' : ${legacyResult.cause.message}", legacyResult.cause))
            is SecureReadResult.Success -> legacyResult.value
        }

        // With no token anywhere, a default module with a blank token is still saved. This creates
        // modules_json and fleet_version, so later loads take the modules_json path.
        val defaultModules = listOf(
            MvrModule(
                name = name,
                id = id,
                apiToken = legacyToken,
                output1Name = "Sortie 1 · Montée",
                output2Name = "Sortie 2 · Descente"
            )
        )
        val saveResult = saveModules(defaultModules)
        // Result.map returns the default list only when the save succeeded; otherwise the save's
        // failure passes through.
        return saveResult.map { defaultModules }
    }

    /**
     * Writes a full fleet as a new version in a fixed order. It rejects duplicate uids, encrypts
     * the secrets bundle under a fresh version key and reads it back for comparison. It then
     * commits the blanked modules_json together with the new fleet_version, and finally tries to
     * drop superseded bundles and refresh the per-uid keys. Until the preferences commit succeeds,
     * fleet_version still points at the previous, untouched bundle.
     */
    fun saveModules(list: List<MvrModule>): Result<Unit> = synchronized(repoLock) {
        if (secureStorage == null) {
            return Result.failure(SecurityException("Stockage sécurisé indisponible : sauvegarde impossible"))
        }

        val uids = list.map { it.uid }
        // Secrets are keyed by uid, so duplicates would overwrite each other in the bundle.
        // Example: uids [a, b, a] give a set of size 2 against a list of size 3, and the call
        // fails with IllegalArgumentException before anything is written.
        if (uids.toSet().size != uids.size) {
            return Result.failure(IllegalArgumentException("Flotte invalide : présence d'identifiants UID dupliqués"))
        }

        val storedVersion = prefs.getLong(PREF_FLEET_VERSION, 0L)
        // Example: stored 4 and lastDurableVersion 4 give 5. Stored 3 with lastDurableVersion 5
        // gives 6, so the fleet_secrets_v5 this instance committed is not overwritten.
        val newVersion = maxOf(storedVersion, lastDurableVersion) + 1L

        val secretsMap = mutableMapOf<String, ModuleSecretEntry>()
        for (m in list) {
            secretsMap[m.uid] = ModuleSecretEntry(
                apiToken = m.apiToken,
                mqttPassword = m.mqttPassword,
                wifiPassword = m.wifiPassword
            )
        }
        // The payload holds every module's three secrets, blank ones included, which lets
        // loadModules demand an entry for each uid.
        val payload = FleetSecretsPayload(secretsMap)
        val payloadJson = gson.toJson(payload)

        val secretKey = "fleet_secrets_v$newVersion"
        // A throwing or false encryptAndStore leads to a best-effort removal of the new key before
        // failing; fleet_version is unchanged.
        val encryptResult = try {
            secureStorage.encryptAndStore(secretKey, payloadJson)
        } catch (e: Exception) {
            try { secureStorage.remove(secretKey) } catch (_: Exception) {}
            return Result.failure(SecurityException("Échec préparation des secrets version $newVersion : ${e.message}", e))
        }
        if (!encryptResult) {
            try { secureStorage.remove(secretKey) } catch (_: Exception) {}
            return Result.failure(SecurityException("Échec chiffrement secrets version $newVersion"))
        }

        // The read-back must decrypt to exactly the JSON just written, or the new key is removed
        // and the call fails. fleet_version is therefore only moved to a bundle that was seen to
        // decrypt.
        val decryptResult = secureStorage.readSecret(secretKey)
        val isIntact = decryptResult is SecureReadResult.Success && decryptResult.value == payloadJson
        if (!isIntact) {
            try { secureStorage.remove(secretKey) } catch (_: Exception) {}
            return Result.failure(SecurityException("Vérification d'intégrité échouée pour secrets version $newVersion"))
        }

        // Preferences get copies with all three secrets blanked, so modules_json carries no secret
        // values.
        val minimalModules = list.map {
            it.copy(apiToken = "", wifiPassword = "", mqttPassword = "")
        }
        val modulesJson = gson.toJson(minimalModules)

        // commit writes synchronously and reports success as a boolean. Both keys go through one
        // editor, so they are applied in the same commit.
        val commitSuccess = prefs.edit()
            .putString(PREF_MODULES_JSON, modulesJson)
            .putLong(PREF_FLEET_VERSION, newVersion)
            .commit()

        // On a failed commit the method returns before lastDurableVersion or any old bundle is
        // touched.
        if (!commitSuccess) {
            return Result.failure(IOException("Échec d'écriture atomique dans SharedPreferences pour modules_json version $newVersion"))
        }

        // lastDurableVersion advances only after the commit succeeded.
        val previousLastDurableVersion = lastDurableVersion
        lastDurableVersion = newVersion

        // Old bundles are deleted only after the new version is committed, and removal errors are
        // swallowed. Example: previous durable version 3 and new version 4 remove
        // fleet_secrets_v3.
        if (previousLastDurableVersion > 0L && previousLastDurableVersion < newVersion) {
            try { secureStorage.remove("fleet_secrets_v$previousLastDurableVersion") } catch (_: Exception) {}
        }

        // If the stored version differed from the in-memory one, that bundle is removed too.
        // Example: stored 2, lastDurableVersion 3 and new version 4 remove v3 above and v2 here.
        if (storedVersion > 0L && storedVersion < newVersion && storedVersion != previousLastDurableVersion) {
            try { secureStorage.remove("fleet_secrets_v$storedVersion") } catch (_: Exception) {}
        }

        // Also writes non-blank secrets to the per-uid keys that unversioned loads read. Blanks
        // are skipped, leaving any earlier value under that key. Any exception is swallowed, since
        // loadModules reads the versioned bundle once fleet_version is positive.
        for (m in list) {
            try {
                if (m.apiToken.isNotBlank()) {
                    secureStorage.encryptAndStore("${m.uid}_token", m.apiToken)
                }
                if (m.mqttPassword.isNotBlank()) {
                    secureStorage.encryptAndStore("${m.uid}_mqttpwd", m.mqttPassword)
                }
                if (m.wifiPassword.isNotBlank()) {
                    secureStorage.encryptAndStore("${m.uid}_wifipwd", m.wifiPassword)
                }
            } catch (_: Exception) {
            }
        }

        return Result.success(Unit)
    }

    /**
     * Upserts one module by uid on top of a fresh load. Example: fleet [a, b] with an updated b
     * replaces b in place, while a new c gives [a, b, c]. The returned list is exactly what was
     * saved, secrets included.
     */
    fun saveModule(updated: MvrModule): Result<List<MvrModule>> = synchronized(repoLock) {
        val loadResult = loadModules()
        // A load failure is returned as is, so this call never overwrites a fleet that could not
        // be read or decrypted.
        val modules = if (loadResult.isSuccess) loadResult.getOrNull() ?: emptyList()
        else return Result.failure(loadResult.exceptionOrNull() ?: IOException("Échec du chargement de la flotte locale"))
        
        val updatedList = modules.toMutableList()
        val idx = updatedList.indexOfFirst { it.uid == updated.uid }
        if (idx >= 0) {
            updatedList[idx] = updated
        } else {
            updatedList.add(updated)
        }
        val saveResult = saveModules(updatedList)
        return saveResult.map { updatedList }
    }

    /**
     * Removes by uid and saves the remainder, even when the uid was absent; the list is then
     * unchanged but still gets a new version. The per-uid vault keys and the module's draft are
     * cleared only after a successful save. Those removals are best effort, and the clearMqttDraft
     * result is ignored.
     */
    fun deleteModule(moduleUid: String): Result<List<MvrModule>> = synchronized(repoLock) {
        val loadResult = loadModules()
        val modules = if (loadResult.isSuccess) loadResult.getOrNull() ?: emptyList()
        else return Result.failure(loadResult.exceptionOrNull() ?: IOException("Échec du chargement de la flotte locale"))
        val updatedList = modules.filter { it.uid != moduleUid }
        val saveResult = saveModules(updatedList)
        if (saveResult.isSuccess) {
            try { secureStorage?.remove("${moduleUid}_token") } catch (_: Exception) {}
            try { secureStorage?.remove("${moduleUid}_mqttpwd") } catch (_: Exception) {}
            try { secureStorage?.remove("${moduleUid}_wifipwd") } catch (_: Exception) {}
            clearMqttDraft(moduleUid)
            return Result.success(updatedList)
        }
        return Result.failure(saveResult.exceptionOrNull() ?: IOException("Échec de suppression du module"))
    }

    /**
     * Rebuilds a draft from non-secret metadata in preferences (draft_meta_<uid>) and an encrypted
     * DraftSecretPayload (draft_secret_<uid>). Missing metadata means no draft and returns
     * success(null) without touching the vault.
     */
    fun loadMqttDraft(moduleUid: String): Result<MqttDraft?> = synchronized(repoLock) {
        if (secureStorage == null) {
            return Result.failure(SecurityException("Stockage sécurisé indisponible : lecture du brouillon refusée"))
        }
        val metaJson = prefs.getString("draft_meta_$moduleUid", null)
        if (metaJson == null) {
            return Result.success(null)
        }
        val meta = try {
            gson.fromJson(metaJson, MqttDraftMeta::class.java)
        } catch (e: Exception) {
            return Result.failure(
                JsonParseException("Erreur lecture métadonnées brouillon : ${e.message}", e)
            )
        }
        // Gson yields null for empty or literal-null JSON, which is treated as no draft.
        if (meta == null) {
            return Result.success(null)
        }
        val decryptedResult = secureStorage.readSecret("draft_secret_$moduleUid")
        // A missing or blank vault secret gives three empty strings, so a draft with metadata but
        // no secret entry still loads. Only a decryption Failure or an unparsable non-blank
        // payload fails.
        val (mqttPwd, caCert, wifiPwd) = when (decryptedResult) {
            is SecureReadResult.Success -> {
                if (decryptedResult.value.isBlank()) {
                    Triple("", "", "")
                } else {
                    try {
                        val payload = gson.fromJson(decryptedResult.value, DraftSecretPayload::class.java)
                        if (payload != null) {
                            Triple(payload.mqttPassword, payload.caCertPem, payload.wifiPassword)
                        } else {
                            return Result.failure(IllegalStateException("Secrets du brouillon corrompus pour '$moduleUid' : payload JSON nul"))
                        }
                    } catch (e: Exception) {
                        return Result.failure(IllegalStateException("Secrets du brouillon corrompus pour '$moduleUid' : ${e.message}", e))
                    }
                }
            }
            is SecureReadResult.KeyNotFound -> Triple("", "", "")
            is SecureReadResult.Failure -> {
                return Result.failure(SecurityException("Échec de déchiffrement des secrets du brouillon : ${decryptedResult.cause.message}", decryptedResult.cause))
            }
        }
        return Result.success(MqttDraft(
            moduleUid = moduleUid,
            mqttHost = meta.mqttHost,
            mqttUser = meta.mqttUser,
            mqttPassword = mqttPwd,
            caCertPem = caCert,
            caFingerprint = meta.caFingerprint,
            wifiPassword = wifiPwd
        ))
    }

    /**
     * Saves secrets before metadata. The previous vault value is read first so that a later
     * failure can restore it: the old value is re-encrypted and verified if one existed, otherwise
     * the key is removed. The returned message tells whether that restore worked.
     */
    fun saveMqttDraft(draft: MqttDraft): Result<Unit> = synchronized(repoLock) {
        if (secureStorage == null) {
            return Result.failure(SecurityException("Stockage sécurisé indisponible : sauvegarde du brouillon impossible"))
        }
        val secretKey = "draft_secret_${draft.moduleUid}"
        val previousSecretReadResult = secureStorage.readSecret(secretKey)
        // If the current value cannot be read, nothing is written, since it could not be restored
        // afterwards.
        if (previousSecretReadResult is SecureReadResult.Failure) {
            return Result.failure(SecurityException("Impossible de lire l'état actuel du secret de brouillon : ${previousSecretReadResult.cause.message}", previousSecretReadResult.cause))
        }

        val secretsPayload = DraftSecretPayload(
            mqttPassword = draft.mqttPassword,
            caCertPem = draft.caCertPem,
            wifiPassword = draft.wifiPassword
        )
        val secretsJson = gson.toJson(secretsPayload)
        val encryptionResult = try {
            secureStorage.encryptAndStore(secretKey, secretsJson)
        } catch (e: Exception) {
            return Result.failure(SecurityException("Erreur de chiffrement du secret de brouillon : ${e.message}", e))
        }
        if (!encryptionResult) {
            return Result.failure(SecurityException("Échec d'enregistrement sécurisé du brouillon"))
        }

        // The read-back must match the exact JSON written; a mismatch triggers the restore below
        // before failure is reported.
        val decryptedLocal = secureStorage.readSecret(secretKey)
        val isIntact = decryptedLocal is SecureReadResult.Success && decryptedLocal.value == secretsJson
        if (!isIntact) {
            // recovered is true only if the previous value was stored again and reads back
            // identical, or, when there was none, if remove returned true. Any exception counts as
            // not recovered.
            val recovered = if (previousSecretReadResult is SecureReadResult.Success) {
                try {
                    val restored = secureStorage.encryptAndStore(secretKey, previousSecretReadResult.value)
                    val verify = secureStorage.readSecret(secretKey)
                    restored && verify is SecureReadResult.Success && verify.value == previousSecretReadResult.value
                } catch (_: Exception) { false }
            } else {
                try {
                    secureStorage.remove(secretKey)
                } catch (_: Exception) { false }
            }
            return if (recovered) {
                Result.failure(SecurityException("Vérification d'intégrité échouée pour le brouillon"))
            } else {
                Result.failure(SecurityException("Vérification d'intégrité échouée et échec de restauration de l'état antérieur"))
            }
        }

        // Metadata carries only the host, user and CA fingerprint; the MQTT password, CA PEM and
        // Wi-Fi password stay in the vault entry.
        val meta = MqttDraftMeta(
            moduleUid = draft.moduleUid,
            mqttHost = draft.mqttHost,
            mqttUser = draft.mqttUser,
            caFingerprint = draft.caFingerprint
        )
        val committed = prefs.edit()
            .putString("draft_meta_${draft.moduleUid}", gson.toJson(meta))
            .commit()
        // A failed metadata commit rolls the vault back with the same restore steps, so the secret
        // entry is not left ahead of metadata that was not written.
        if (!committed) {
            val recovered = if (previousSecretReadResult is SecureReadResult.Success) {
                try {
                    val restored = secureStorage.encryptAndStore(secretKey, previousSecretReadResult.value)
                    val verify = secureStorage.readSecret(secretKey)
                    restored && verify is SecureReadResult.Success && verify.value == previousSecretReadResult.value
                } catch (_: Exception) { false }
            } else {
                try {
                    secureStorage.remove(secretKey)
                } catch (_: Exception) { false }
            }
            return if (recovered) {
                Result.failure(IOException("Échec d'écriture SharedPreferences pour le brouillon"))
            } else {
                Result.failure(IOException("Échec d'écriture SharedPreferences pour le brouillon et échec de restauration du secret antérieur"))
            }
        }
        return Result.success(Unit)
    }

    /**
     * Removes the metadata first, then the vault secret. If the secret removal returns false or
     * throws, the old metadata is written back so the draft stays as it was. The message then says
     * whether that rewrite succeeded.
     */
    fun clearMqttDraft(moduleUid: String): Result<Unit> = synchronized(repoLock) {
        if (secureStorage == null) {
            return Result.failure(SecurityException("Coffre sécurisé indisponible : purge vérifiée impossible pour '$moduleUid'"))
        }
        val previousMeta = prefs.getString("draft_meta_$moduleUid", null)
        val metaRemovedCommitted = prefs.edit().remove("draft_meta_$moduleUid").commit()
        if (!metaRemovedCommitted) {
            return Result.failure(IOException("Échec de suppression SharedPreferences du brouillon pour '$moduleUid'"))
        }
        try {
            val removed = secureStorage.remove("draft_secret_$moduleUid")
            if (!removed) {
                // With no earlier metadata there is nothing to restore, so recovery counts as
                // done.
                var recoveredMeta = true
                if (previousMeta != null) {
                    recoveredMeta = try {
                        prefs.edit().putString("draft_meta_$moduleUid", previousMeta).commit()
                    } catch (_: Exception) { false }
                }
                return if (recoveredMeta) {
                    Result.failure(SecurityException("Échec de suppression sécurisée du secret de brouillon pour '$moduleUid'"))
                } else {
                    Result.failure(SecurityException("Échec critique de purge : secret non supprimé et restauration des métadonnées échouée pour '$moduleUid'"))
                }
            }
            return Result.success(Unit)
        } catch (e: Exception) {
            var recoveredMeta = true
            if (previousMeta != null) {
                try {
                    recoveredMeta = prefs.edit().putString("draft_meta_$moduleUid", previousMeta).commit()
                } catch (_: Exception) { recoveredMeta = false }
            }
            return if (recoveredMeta) {
                Result.failure(SecurityException("Échec de suppression du secret de brouillon pour '$moduleUid' : ${e.message}", e))
            } else {
                Result.failure(SecurityException("Échec critique de suppression du secret ET de restauration des métadonnées pour '$moduleUid' : ${e.message}", e))
            }
        }
    }

    /**
     * Stores the whole envelope JSON in the vault under recovery_envelope_v2_<targetUid>, and a
     * five-field V88RecoveryMeta in preferences. Each write is read back. Any failure rolls back
     * the vault entry, and a metadata failure also restores or removes the earlier metadata.
     */
    fun saveRecoveryEnvelope(envelope: V88RecoveryEnvelope): Result<Unit> = synchronized(repoLock) {
        if (secureStorage == null) {
            return Result.failure(SecurityException("Stockage sécurisé indisponible : sauvegarde de récupération impossible"))
        }

        val key = "recovery_envelope_v2_${envelope.targetUid}"
        val previousSecretResult = secureStorage.readSecret(key)
        // A vault that cannot be read aborts the call before any write, since the prior state
        // could not be restored.
        if (previousSecretResult is SecureReadResult.Failure) {
            return Result.failure(SecurityException("Lecture préalable du coffre échouée : abandon sans mutation pour préserver l'état existant", previousSecretResult.cause))
        }

        // Puts the vault entry back to its state before this call, then reports the original error.
        fun rollback(error: Throwable): Result<Unit> {
            try {
                // The restore is verified. A prior value must be stored again and decrypt to the
                // same string; with no prior value, the key must be removed and then read as
                // KeyNotFound. An unverified or throwing restore wraps the original error in
                // IllegalStateException.
                val restored = if (previousSecretResult is SecureReadResult.Success) {
                    val stored = secureStorage.encryptAndStore(key, previousSecretResult.value)
                    val verify = secureStorage.readSecret(key)
                    stored && verify is SecureReadResult.Success && verify.value == previousSecretResult.value
                } else {
                    val removed = secureStorage.remove(key)
                    val verify = secureStorage.readSecret(key)
                    removed && verify is SecureReadResult.KeyNotFound
                }
                return if (restored) {
                    Result.failure(error)
                } else {
                    Result.failure(IllegalStateException("Échec de l'opération (${error.message}) ET échec de vérification du rollback de l'état précédent", error))
                }
            } catch (e: Exception) {
                return Result.failure(IllegalStateException("Échec de l'opération (${error.message}) ET échec critique du rollback (${e.message})", error))
            }
        }

        val envelopeJson = gson.toJson(envelope)
        val encResult = try {
            secureStorage.encryptAndStore(key, envelopeJson)
        } catch (e: Exception) {
            return rollback(SecurityException("Erreur chiffrement récupération : ${e.message}", e))
        }
        if (!encResult) {
            return rollback(SecurityException("Échec enregistrement coffre pour récupération"))
        }

        val checkResult = secureStorage.readSecret(key)
        val integrityOk = checkResult is SecureReadResult.Success && checkResult.value == envelopeJson
        if (!integrityOk) {
            return rollback(SecurityException("Vérification d'intégrité échouée après écriture de l'enveloppe de récupération"))
        }

        // Snapshotted before the write so that either failure branch below can put it back.
        val previousMeta = prefs.getString("recovery_meta_${envelope.targetUid}", null)
        // Only the schema version, target uid, clean id, phase and timestamp go to preferences,
        // with no module or password fields.
        val meta = V88RecoveryMeta(
            schemaVersion = envelope.schemaVersion,
            targetUid = envelope.targetUid,
            targetCleanId = envelope.targetCleanId,
            phase = envelope.phase,
            timestampMs = envelope.timestampMs
        )
        val metaJson = gson.toJson(meta)
        val committedMeta = prefs.edit()
            .putString("recovery_meta_${envelope.targetUid}", metaJson)
            .commit()
        if (!committedMeta) {
            // Metadata is restored the same way as the vault: either the old string is rewritten
            // and re-read, or the key is removed and contains must be false. The vault rollback
            // runs either way. Its result is returned when the metadata was restored; otherwise a
            // combined IllegalStateException carries its message.
            var metaRestored = true
            try {
                if (previousMeta != null) {
                    val restoredCommitted = prefs.edit().putString("recovery_meta_${envelope.targetUid}", previousMeta).commit()
                    val verify = prefs.getString("recovery_meta_${envelope.targetUid}", null)
                    metaRestored = restoredCommitted && verify == previousMeta
                } else {
                    val removedCommitted = prefs.edit().remove("recovery_meta_${envelope.targetUid}").commit()
                    val stillExists = prefs.contains("recovery_meta_${envelope.targetUid}")
                    metaRestored = removedCommitted && !stillExists
                }
            } catch (eInner: Exception) { metaRestored = false }
            val envRollbackResult = rollback(IOException("Échec enregistrement métadonnées pour récupération"))
            if (metaRestored) {
                return envRollbackResult
            } else {
                val msg = envRollbackResult.exceptionOrNull()?.message ?: ""
                return Result.failure(IllegalStateException("Échec enregistrement métadonnées ET échec de restauration des métadonnées antérieures (${msg})"))
            }
        }

        // Even after a successful commit, the stored string is re-read and compared, and a
        // mismatch goes through the same two-part rollback.
        val metaVerify = prefs.getString("recovery_meta_${envelope.targetUid}", null)
        if (metaVerify != metaJson) {
            var metaRestored = true
            try {
                if (previousMeta != null) {
                    val restoredCommitted = prefs.edit().putString("recovery_meta_${envelope.targetUid}", previousMeta).commit()
                    val verify = prefs.getString("recovery_meta_${envelope.targetUid}", null)
                    metaRestored = restoredCommitted && verify == previousMeta
                } else {
                    val removedCommitted = prefs.edit().remove("recovery_meta_${envelope.targetUid}").commit()
                    val stillExists = prefs.contains("recovery_meta_${envelope.targetUid}")
                    metaRestored = removedCommitted && !stillExists
                }
            } catch (eInner: Exception) { metaRestored = false }
            val envRollbackResult = rollback(IOException("Vérification d'intégrité des métadonnées SharedPreferences échouée"))
            if (metaRestored) {
                return envRollbackResult
            } else {
                val msg = envRollbackResult.exceptionOrNull()?.message ?: ""
                return Result.failure(IllegalStateException("Vérification des métadonnées échouée ET échec de restauration des métadonnées antérieures (${msg})"))
            }
        }

        return Result.success(Unit)
    }

    /**
     * Prefers the vault entry, which must parse and name moduleUid as its target and in both
     * module profiles. It must also have schemaVersion 1 or 2 and a known phase. Any leftover
     * recovery_secret_<uid> is then deleted, and metadata that still holds sensitive field names
     * is rewritten. With no vault entry, a full envelope stored as preferences metadata is
     * migrated into the vault.
     */
    fun loadRecoveryEnvelope(moduleUid: String): Result<V88RecoveryEnvelope?> = synchronized(repoLock) {
        if (secureStorage == null) {
            return Result.failure(SecurityException("Coffre sécurisé indisponible : lecture de l'enveloppe de récupération impossible"))
        }

        val decryptedResult = secureStorage.readSecret("recovery_envelope_v2_$moduleUid")
        if (decryptedResult is SecureReadResult.Success) {
            // Unlike a draft, a blank vault entry is an error rather than an absent envelope.
            if (decryptedResult.value.isBlank()) {
                return Result.failure(SecurityException("Enveloppe de récupération vide ou corrompue dans le coffre"))
            }
            val envelope = try {
                gson.fromJson(decryptedResult.value, V88RecoveryEnvelope::class.java)
            } catch (dse: Exception) {
                return Result.failure(IllegalStateException("Désérialisation de l'enveloppe chiffrée échouée : ${dse.message}", dse))
            }
            if (envelope == null) {
                return Result.failure(IllegalStateException("Enveloppe de récupération nulle après désérialisation"))
            }

            // Rejects an envelope stored under one uid but describing another module. Example:
            // loading uid a when originalModule.uid is b fails.
            if (envelope.targetUid != moduleUid) {
                return Result.failure(SecurityException("Incohérence targetUid dans l'enveloppe de récupération (attendu: '$moduleUid', trouvé: '${envelope.targetUid}')"))
            }

            if (envelope.originalModule.uid != moduleUid || envelope.candidateModule.uid != moduleUid) {
                return Result.failure(SecurityException("Incohérence des profils dans l'enveloppe de récupération (UIDs incompatibles avec '$moduleUid')"))
            }

            if (envelope.schemaVersion !in 1..2) {
                return Result.failure(IllegalStateException("Version de schéma non supportée : ${envelope.schemaVersion}"))
            }

            // phase is compared as a string against the enum constant names, so it must match one
            // exactly, including case.
            if (envelope.phase !in V88RecoveryPhase.values().map { it.name }) {
                return Result.failure(IllegalStateException("Phase de récupération non reconnue : ${envelope.phase}"))
            }

            // A leftover recovery_secret_<uid> is removed on every load that finds the vault
            // envelope. The removal must be confirmed by a KeyNotFound read, or the load fails.
            val stateKey = "recovery_secret_$moduleUid"
            val checkOld = secureStorage.readSecret(stateKey)
            if (checkOld is SecureReadResult.Failure) {
                return Result.failure(SecurityException("Échec de vérification du secret résiduel V1 lors du chargement : ${checkOld.cause.message}", checkOld.cause))
            }
            if (checkOld is SecureReadResult.Success) {
                val successRemove = secureStorage.remove(stateKey)
                val verify = secureStorage.readSecret(stateKey)
                val isCleared = successRemove && verify is SecureReadResult.KeyNotFound
                if (!isCleared) {
                    return Result.failure(SecurityException("Échec de suppression vérifiée du secret résiduel V1 lors du chargement"))
                }
            }

            // Plain substring check on the stored JSON for quoted sensitive field names such as
            // "apiToken" or "caCertPem". If any appears, the metadata is replaced by the
            // five-field form taken from the checked envelope.
            val previousMeta = prefs.getString("recovery_meta_${moduleUid}", null)
            if (previousMeta != null && (previousMeta.contains("\"wifiPassword\"") ||
                    previousMeta.contains("\"apiToken\"") ||
                    previousMeta.contains("\"originalModule\"") ||
                    previousMeta.contains("\"candidateModule\"") ||
                    previousMeta.contains("\"newRouterPassword\"") ||
                    previousMeta.contains("\"caCertPem\""))) {
                val sanitizedMeta = V88RecoveryMeta(
                    schemaVersion = envelope.schemaVersion,
                    targetUid = envelope.targetUid,
                    targetCleanId = envelope.targetCleanId,
                    phase = envelope.phase,
                    timestampMs = envelope.timestampMs
                )
                val committed = prefs.edit().putString("recovery_meta_${moduleUid}", gson.toJson(sanitizedMeta)).commit()
                if (!committed) {
                    return Result.failure(IOException("Échec d'assainissement des préférences ordinaires contenant des résidus sensibles"))
                }
            }

            return Result.success(envelope)
        } else if (decryptedResult is SecureReadResult.Failure) {
            return Result.failure(SecurityException("Échec de déchiffrement du coffre pour l'enveloppe de récupération : ${decryptedResult.cause.message}", decryptedResult.cause))
        }

        // With no vault envelope, the metadata key is parsed as a full envelope. Absent, blank or
        // null-decoding metadata means no recovery is pending.
        val oldMetaJson = prefs.getString("recovery_meta_$moduleUid", null)
        if (oldMetaJson == null) {
            return Result.success(null)
        }

        return try {
            if (oldMetaJson.isBlank()) {
                Result.success(null)
            } else {
                val oldEnvelope = try {
                    gson.fromJson(oldMetaJson, V88RecoveryEnvelope::class.java)
                } catch (e: Exception) {
                    return Result.failure(IllegalStateException("Enveloppe historique invalide ou corrompue", e))
                }
                if (oldEnvelope == null) {
                    Result.success(null)
                } else {
                    // The same uid checks as the vault path apply before any migration write.
                    if (oldEnvelope.targetUid != moduleUid || 
                        oldEnvelope.originalModule.uid != moduleUid || 
                        oldEnvelope.candidateModule.uid != moduleUid) {
                        return Result.failure(SecurityException("Incohérence UID lors de la migration historique"))
                    }

                    // The recovery_secret_<uid> entry may hold module, router and CA secrets as a
                    // flat string map. A Failure aborts, while KeyNotFound migrates the envelope
                    // as stored.
                    val stateKey = "recovery_secret_$moduleUid"
                    val secretReadResult = secureStorage.readSecret(stateKey)
                    if (secretReadResult is SecureReadResult.Failure) {
                        return Result.failure(SecurityException("Échec de lecture du secret historique V1 : migration impossible sans secret", secretReadResult.cause))
                    }
                    val migratedEnvelope = if (secretReadResult is SecureReadResult.Success) {
                        if (secretReadResult.value.isBlank()) {
                            return Result.failure(SecurityException("Secret historique V1 vide"))
                        }
                        val mapType = object : TypeToken<Map<String, String>>() {}.type
                        val secretMap = gson.fromJson<Map<String, String>>(secretReadResult.value, mapType) ?: emptyMap()

                        // Module secrets take the map value whenever its key is present, even if
                        // blank; the envelope's own field is used only when the key is missing.
                        // Example: originalApiToken mapped to "" gives an empty token, not the
                        // envelope's.
                        val oModApiToken = secretMap["originalApiToken"] ?: oldEnvelope.originalModule.apiToken
                        val oModWifiPwd = secretMap["originalWifiPassword"] ?: oldEnvelope.originalModule.wifiPassword
                        val oModMqttPwd = secretMap["originalMqttPassword"] ?: oldEnvelope.originalModule.mqttPassword
                        val originalModule = oldEnvelope.originalModule.copy(
                            apiToken = oModApiToken,
                            wifiPassword = oModWifiPwd,
                            mqttPassword = oModMqttPwd
                        )

                        val cModApiToken = secretMap["candidateApiToken"] ?: oldEnvelope.candidateModule.apiToken
                        val cModWifiPwd = secretMap["candidateWifiPassword"] ?: oldEnvelope.candidateModule.wifiPassword
                        val cModMqttPwd = secretMap["candidateMqttPassword"] ?: oldEnvelope.candidateModule.mqttPassword
                        val candidateModule = oldEnvelope.candidateModule.copy(
                            apiToken = cModApiToken,
                            wifiPassword = cModWifiPwd,
                            mqttPassword = cModMqttPwd
                        )

                        // The router password and CA PEM also fall back when the map value is
                        // blank. Example: newRouterPassword "" keeps
                        // oldEnvelope.newRouterPassword.
                        val newRouterPwd = secretMap["newRouterPassword"]?.takeIf { it.isNotBlank() } ?: oldEnvelope.newRouterPassword

                        val caCert = secretMap["caCertPem"]?.takeIf { it.isNotBlank() } ?: oldEnvelope.caCertPem

                        oldEnvelope.copy(
                            originalModule = originalModule,
                            candidateModule = candidateModule,
                            newRouterPassword = newRouterPwd,
                            caCertPem = caCert,
                            schemaVersion = 2
                        )
                    } else {
                        // Without a separate secret entry, the envelope from preferences is moved
                        // as is, only stamped with schemaVersion 2.
                        oldEnvelope.copy(schemaVersion = 2)
                    }

                    val v2Key = "recovery_envelope_v2_$moduleUid"
                    val v2Json = gson.toJson(migratedEnvelope)
                    // Writes, then reads back, the migrated envelope. A false write fails with the
                    // preferences and the old secret still in place. A mismatch removes the new
                    // key and reports whether that removal was confirmed.
                    if (!secureStorage.encryptAndStore(v2Key, v2Json)) {
                        return Result.failure(SecurityException("Échec de migration de l'enveloppe vers le coffre V2"))
                    }
                    val successRead = secureStorage.readSecret(v2Key) as? SecureReadResult.Success
                    if (successRead?.value != v2Json) {
                        val removeSuccess = try { secureStorage.remove(v2Key) } catch (_: Exception) { false }
                        val verify = secureStorage.readSecret(v2Key)
                        val isCleared = removeSuccess && verify is SecureReadResult.KeyNotFound
                        return if (isCleared) {
                            Result.failure(SecurityException("Échec de vérification du secret V2 après migration"))
                        } else {
                            Result.failure(SecurityException("Échec de vérification du secret V2 après migration ET échec de nettoyage de la clé V2 incomplète"))
                        }
                    }

                    // Once the vault copy is verified, the metadata is overwritten with the
                    // five-field form, which removes the full envelope from preferences.
                    val newMeta = V88RecoveryMeta(
                        schemaVersion = 2,
                        targetUid = migratedEnvelope.targetUid,
                        targetCleanId = migratedEnvelope.targetCleanId,
                        phase = migratedEnvelope.phase,
                        timestampMs = migratedEnvelope.timestampMs
                    )
                    val metaCommitted = prefs.edit().putString("recovery_meta_$moduleUid", gson.toJson(newMeta)).commit()
                    if (!metaCommitted) {
                        return Result.failure(IOException("Échec de purge des secrets en clair dans les préférences ordinaires lors de la migration"))
                    }

                    // The old secret entry is deleted last, after the vault envelope and the
                    // rewritten metadata are in place. An unconfirmed deletion fails the call
                    // although the migrated envelope is stored; the next load then takes the vault
                    // path, which tries that deletion again.
                    if (secretReadResult is SecureReadResult.Success) {
                        val successRemove = secureStorage.remove(stateKey)
                        val verify = secureStorage.readSecret(stateKey)
                        val isCleared = successRemove && verify is SecureReadResult.KeyNotFound
                        if (!isCleared) {
                            return Result.failure(SecurityException("Échec de suppression vérifiée du secret historique V1 après migration"))
                        }
                    }

                    Result.success(migratedEnvelope)
                }
            }
        } catch (e: Exception) {
            Result.failure(IllegalStateException("Échec de migration de l'enveloppe historique : ${e.message}", e))
        }
    }

    /**
     * Purges in this order, with the vault envelope last. It checks that the vault is readable,
     * deletes and confirms any recovery_secret_<uid>, removes the metadata, then removes the vault
     * envelope if one existed. Early failure messages note that the envelope was kept. A vault
     * removal failure writes the old metadata back on a best-effort basis.
     */
    fun clearRecoveryEnvelope(moduleUid: String): Result<Unit> = synchronized(repoLock) {
        if (secureStorage == null) {
            return Result.failure(SecurityException("Stockage sécurisé indisponible : impossible de purger l'enveloppe de récupération"))
        }
        
        val key = "recovery_envelope_v2_$moduleUid"
        val previousMeta = prefs.getString("recovery_meta_$moduleUid", null)

        val initialEnvelopeRead = secureStorage.readSecret(key)
        if (initialEnvelopeRead is SecureReadResult.Failure) {
            return Result.failure(SecurityException("Lecture V2 impossible avant purge : coffre défaillant", initialEnvelopeRead.cause))
        }

        val stateKey = "recovery_secret_$moduleUid"
        val legacySecretRead = secureStorage.readSecret(stateKey)
        if (legacySecretRead is SecureReadResult.Failure) {
            return Result.failure(SecurityException("Échec de lecture du secret hérité V1 lors de la purge : V2 conservée", legacySecretRead.cause))
        }
        if (legacySecretRead is SecureReadResult.Success) {
            val removed = secureStorage.remove(stateKey)
            val check = secureStorage.readSecret(stateKey)
            val isCleared = removed && check is SecureReadResult.KeyNotFound
            if (!isCleared) {
                return Result.failure(SecurityException("Échec de suppression vérifiée du secret résiduel V1 : V2 conservée"))
            }
        }

        // The metadata is removed only if it was read or is present, and success requires contains
        // to be false afterwards. With nothing stored, this step counts as done.
        val committedMeta = if (previousMeta != null || prefs.contains("recovery_meta_$moduleUid")) {
            val success = prefs.edit().remove("recovery_meta_$moduleUid").commit()
            success && !prefs.contains("recovery_meta_$moduleUid")
        } else {
            true
        }
        if (!committedMeta) {
            return Result.failure(IOException("Échec suppression SharedPreferences de l'enveloppe de récupération : V2 conservée"))
        }

        // The vault removal is attempted only when the envelope was read at the start; a
        // KeyNotFound start skips it and returns success.
        val envelopeWasStored = initialEnvelopeRead is SecureReadResult.Success
        if (envelopeWasStored) {
            val removed = try {
                secureStorage.remove(key)
            } catch (e: Exception) {
                if (previousMeta != null) {
                    try { prefs.edit().putString("recovery_meta_$moduleUid", previousMeta).commit() } catch (_: Exception) {}
                }
                return Result.failure(SecurityException("Échec suppression coffre pour enveloppe de récupération : ${e.message}", e))
            }
            if (!removed) {
                if (previousMeta != null) {
                    try { prefs.edit().putString("recovery_meta_$moduleUid", previousMeta).commit() } catch (_: Exception) {}
                }
                return Result.failure(SecurityException("Échec suppression sécurisée de l'enveloppe de récupération pour '$moduleUid'"))
            }
            // remove returning true is not enough: a follow-up read must report KeyNotFound,
            // otherwise the metadata is restored and the call fails.
            val finalVerify = secureStorage.readSecret(key)
            val isCleared = finalVerify is SecureReadResult.KeyNotFound
            if (!isCleared) {
                if (previousMeta != null) {
                    try { prefs.edit().putString("recovery_meta_$moduleUid", previousMeta).commit() } catch (_: Exception) {}
                }
                return Result.failure(SecurityException("Vérification échouée : le secret V2 persiste après tentative de suppression"))
            }
        }

        return Result.success(Unit)
    }
}
