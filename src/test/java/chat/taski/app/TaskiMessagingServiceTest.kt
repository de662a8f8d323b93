package chat.taski.app

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskiMessagingServiceTest {
    @Test
    fun newTokenReachesThePushPlugin() {
        Robolectric.buildService(TaskiMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", PushNotificationsPlugin.tokens.last())
    }

    @Test
    fun everyMessageReachesThePushPluginEvenWithoutData() {
        PushNotificationsPlugin.messages.clear()
        deliver(emptyMap())
        deliver(mapOf("type" to "typing"))
        assertEquals(listOf(emptyMap(), mapOf("type" to "typing")), PushNotificationsPlugin.messages.map { it.data })
    }
}
