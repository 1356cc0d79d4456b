/*
 * Saves one module with LocalFleetRepository and checks that its API token and MQTT password
 * appear in none of the plain SharedPreferences values, leaving them to SecureStorage. It then
 * checks that a fresh repository and vault over the same files load an equal module list.
 */
package tn.smartplus.mvr.security

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tn.smartplus.mvr.model.MvrModule

@RunWith(RobolectricTestRunner::class)
class LocalFleetRepositoryTest {
    @Test
    fun saveLoadRoundTrip_keepsSecretsOutOfPlainPrefs() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("fleet_test", Context.MODE_PRIVATE)
        val module = MvrModule(id = "123456", name = "Volet salon", apiToken = "SecretTok3n!", mqttPassword = "mqttPa55word")
        LocalFleetRepository(prefs, SecureStorage(context)).saveModules(listOf(module)).getOrThrow()

        // Every stored value is joined into one string, so a secret kept under any key would be
        // found.
        val plain = prefs.all.values.joinToString(" ")
        assertFalse(plain.contains("SecretTok3n!"))
        assertFalse(plain.contains("mqttPa55word"))
        // A new repository and vault over the same files reads back the same fleet.
        val loaded = LocalFleetRepository(prefs, SecureStorage(context)).loadModules().getOrThrow()
        assertEquals(listOf(module), loaded)
    }
}
