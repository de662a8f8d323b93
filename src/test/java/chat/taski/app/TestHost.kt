package chat.taski.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.service.notification.StatusBarNotification
import androidkeystore.AndroidKeyStoreStandIn
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Security

// What the tests play of the host: the device's keystore, the web app and FCM.

fun installKeyStore() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreStandIn())
}

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The web app's call of a TaskiSecureStore method. */
fun MainActivity.secureStore(method: String, options: String = "{}"): PluginCall =
    bridge.callPluginMethod("TaskiSecureStore", method, JSObject(options))

/** Stores values the way the web app does, through TaskiSecureStore. */
fun storeSecure(vararg pairs: Pair<String, String>) {
    val entries = JSONArray(pairs.map { JSONObject().put("key", it.first).put("value", it.second) })
    startApp().secureStore("setBatch", JSONObject().put("pairs", entries).toString())
}

/** FCM's delivery of a message with [data] to the service. */
fun deliver(data: Map<String, String>) {
    val service = Robolectric.buildService(TaskiMessagingService::class.java).create().get()
    service.onMessageReceived(RemoteMessage.Builder("x@fcm").setData(data).build())
}

/** Delivers a "message" with [data] and gives the notification it posted. */
fun notify(data: Map<String, String>): Notification {
    deliver(mapOf("type" to "message") + data)
    return postedNotifications().last().notification
}

fun grantNotifications() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

/** The posted notifications, oldest first. */
fun postedNotifications(): List<StatusBarNotification> =
    RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
        .activeNotifications.sortedBy { it.id }
