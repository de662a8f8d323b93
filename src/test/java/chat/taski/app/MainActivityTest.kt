/*
 * Starts the activity under Robolectric and checks that the bridge came up with a web view and
 * with TaskiSecureStorePlugin loaded under the name TaskiSecureStore.
 */
package chat.taski.app

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun appStartsTheBridgeWithTheSecureStoreLoaded() {
        val activity = startApp()
        assertTrue(activity.bridge.getPlugin("TaskiSecureStore") is TaskiSecureStorePlugin)
        assertNotNull(activity.bridge.webView)
    }
}
