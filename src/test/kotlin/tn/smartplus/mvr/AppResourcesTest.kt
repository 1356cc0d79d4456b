/*
 * Checks under Robolectric that the package name, the launcher icon's resource entry and the
 * network security config XML all resolve; opening the XML fails if that resource is absent.
 */
package tn.smartplus.mvr

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun manifestAndResourcesLoad() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("tn.smartplus.mvr", app.packageName)
        assertEquals("ic_launcher", app.resources.getResourceEntryName(R.mipmap.ic_launcher))
        app.resources.getXml(R.xml.network_security_config).close()
    }
}
