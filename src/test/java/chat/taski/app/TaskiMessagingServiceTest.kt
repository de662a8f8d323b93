/*
 * Tests TaskiMessagingService from an FCM delivery to what it forwards and posts. That covers
 * tokens and messages handed to the push plugin, the notification channel, one notification per
 * conversation with its tap intent, the sender's name and the preview text. encrypt() plays the
 * sending client and seals text for recipient. The preview test stores recipient's private key
 * through the secure store, so these tests pass only when the service derives the same key.
 */
package chat.taski.app

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class TaskiMessagingServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val recipient = X25519PrivateKeyParameters(SecureRandom())

    @Before
    fun setUp() {
        installKeyStore()
    }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** The sender's side: [text] sealed for [recipient]; gives encryptedContent and senderPublicKey. */
    private fun encrypt(text: String): Map<String, String> {
        // A fresh sender key per call, so each payload carries its own public key.
        val sender = X25519PrivateKeyParameters(SecureRandom())
        val shared = ByteArray(32)
        X25519Agreement().apply { init(sender) }.calculateAgreement(recipient.generatePublicKey(), shared, 0)
        val key = ByteArray(32)
        // HKDF-SHA256 over the 32-byte X25519 shared secret, with an empty salt and info
        // "taski-e2ee", gives the 32-byte AES key that the service has to derive as well.
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, ByteArray(0), "taski-e2ee".toByteArray())) }
            .generateBytes(key, 0, key.size)
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
            .doFinal(text.toByteArray())
        // The payload is base64 of IV, ciphertext and 16-byte GCM tag in that order: "ciao" gives
        // 12 + 4 + 16 = 32 bytes, which is 44 base64 characters.
        return mapOf("encryptedContent" to b64(iv + sealed), "senderPublicKey" to b64(sender.generatePublicKey().encoded))
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun newTokenReachesThePushPlugin() {
        Robolectric.buildService(TaskiMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", PushNotificationsPlugin.tokens.last())
    }

    @Test
    fun everyMessageReachesThePushPluginEvenWithoutData() {
        // The plugin's message list is static and outlives each test, so it is emptied first.
        PushNotificationsPlugin.messages.clear()
        deliver(emptyMap())
        deliver(mapOf("type" to "typing"))
        assertEquals(listOf(emptyMap(), mapOf("type" to "typing")), PushNotificationsPlugin.messages.map { it.data })
    }

    @Test
    fun messageNotificationIsPostedPerConversation() {
        grantNotifications()
        val ids = mapOf("messageId" to "m1", "senderDisplayName" to "Ann", "messageType" to "image")
        val first = notify(ids + ("conversationId" to "c1"))
        val second = notify(ids + ("conversationId" to "c2"))

        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("taski-messages").importance)
        assertEquals("taski-messages", first.channelId)
        assertEquals(app.resources.getIdentifier("ic_stat_notification", "drawable", app.packageName), first.smallIcon.resId)
        assertEquals("Ann", first.title())
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(first)!!
        // messageType image gives a fixed photo text as the message body.
        assertEquals("\uD83D\uDCF7 Foto", style.messages.single().text.toString())

        val active = postedNotifications()
        // Tags are "conv:" plus the conversation id, and the ids differ, so two conversations keep
        // two notifications.
        assertEquals(listOf("conv:c1", "conv:c2"), active.map { it.tag })
        assertNotEquals(active[0].id, active[1].id)

        val tap = shadowOf(first.contentIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
        assertEquals("c1", tap.savedIntent.getStringExtra("openConversationId"))
        assertEquals("m1", tap.savedIntent.getStringExtra("openMessageId"))
        // Different request codes keep the two PendingIntents apart, since intents differing only
        // in extras would otherwise count as the same PendingIntent.
        assertNotEquals(tap.requestCode, shadowOf(second.contentIntent).requestCode)
    }

    @Test
    fun senderNameComesFromAddressbookThenPhoneThenDisplayNameThenTaski() {
        // The address book is a JSON object from phone number to name.
        storeSecure("addressbook_v1" to """{"+39111":"Anna"}""")
        grantNotifications()
        val server = "senderDisplayName" to "Server Name"
        assertEquals("Anna", notify(mapOf("senderPhone" to "+39111", server)).title())
        // A phone number absent from the address book is shown as it is, ahead of the server's
        // display name.
        assertEquals("+39222", notify(mapOf("senderPhone" to "+39222", server)).title())
        assertEquals("Server Name", notify(mapOf(server)).title())
        assertEquals("Taski", notify(emptyMap()).title())
    }

    @Test
    fun previewIsTheDecryptedTextOrAFixedText() {
        storeSecure("private_key_x25519" to b64(recipient.encoded))
        grantNotifications()
        assertEquals("ciao", notify(encrypt("ciao")).text())
        // 300 characters are cut to 199 plus an ellipsis, 200 in all.
        assertEquals("a".repeat(199) + "…", notify(encrypt("a".repeat(300))).text())
        // Group messages and video messages show fixed texts even though the payload would
        // decrypt.
        assertEquals("Hai un nuovo messaggio nel gruppo", notify(encrypt("ciao") + ("isGroup" to "true")).text())
        assertEquals("\uD83C\uDFA5 Video", notify(encrypt("ciao") + ("messageType" to "video")).text())

        val generic = "Ti ha mandato un nuovo messaggio"
        assertEquals(generic, notify(encrypt("ciao") - "senderPublicKey").text())
        val otherSender = encrypt("other")["senderPublicKey"]!!
        // Another sender's public key yields another shared secret, so decryption fails and the
        // generic text is shown.
        assertEquals(generic, notify(encrypt("ciao") + ("senderPublicKey" to otherSender)).text())
        // Clearing the store drops the private key, so decryption cannot run.
        startApp().secureStore("clear")
        assertEquals(generic, notify(encrypt("ciao")).text())
    }

    @Test
    fun nothingIsPostedWithoutTheGrantOrForOtherTypes() {
        // Without the POST_NOTIFICATIONS grant nothing is posted, and with it a reaction still
        // posts nothing.
        deliver(mapOf("type" to "message", "conversationId" to "c1"))
        assertTrue(postedNotifications().isEmpty())
        grantNotifications()
        deliver(mapOf("type" to "reaction", "conversationId" to "c1"))
        assertTrue(postedNotifications().isEmpty())
    }
}
