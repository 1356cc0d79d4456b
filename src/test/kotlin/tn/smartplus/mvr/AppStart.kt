package tn.smartplus.mvr

import android.content.Context
import android.os.Looper
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import standin.CaStandIn
import standin.ModuleStandIn
import tn.smartplus.mvr.viewmodel.MvrViewModel
import java.io.File

/**
 * The start (not part of the test run): does the host's part and no more. It starts the stand-ins
 * on loopback, points the app's settings at them, launches MainActivity under Robolectric and
 * writes the opening screen to target/start.png.
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val backend = BackendStandIn().start()
        val module = ModuleStandIn(BackendStandIn.SEED_ONLINE_MODULE_ID).start()
        val ca = CaStandIn().start()
        RuntimeEnvironment.getApplication().getSharedPreferences(MvrViewModel.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("backend_base_url", backend.rootUrl)
            .putString(MvrViewModel.PREF_LOCAL_BASE_URL, module.baseUrl)
            .putString(MvrViewModel.PREF_MQTT_CA_URL, ca.endpointUrl)
            .commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val scene = controller.get().composeScene!!
        var frame = 0L
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            frame += 100_000_000L
            scene.render(frame)
            Thread.sleep(50)
        }
        val png = scene.render(frame + 100_000_000L).encodeToData(EncodedImageFormat.PNG)!!.bytes
        File("target/start.png").apply { parentFile.mkdirs() }.writeBytes(png)
        println("Opening screen written to ${File("target/start.png").absolutePath}")
        controller.pause().stop().destroy()
        module.stop()
        ca.stop()
        backend.stop()
    }
}
