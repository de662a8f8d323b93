/*
 * Tests the messaging service's two network jobs, posting a delivery receipt and fetching sender
 * avatars. MockWebServer acts as the JVM's HTTPS proxy. Each client connection first sends a
 * CONNECT, which answer() accepts. The socket then becomes TLS with a self-signed certificate that
 * the JVM trust store has been told to trust. So the server records a CONNECT and then the real
 * request for every job. setUp installs the keystore before the service reads the secure store,
 * and starts the server before its port can go into the proxy properties; tearDown clears those
 * properties again.
 */
package chat.taski.app

import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import okhttp3.Protocol
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit

/** The API server and the avatar host, played by MockWebServer behind an HTTPS tunnel proxy. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val server = MockWebServer()
    private val avatarUrl = "https://avatars.example/ann.png"
    private val avatarDir get() = File(RuntimeEnvironment.getApplication().cacheDir, "taski_avatars")

    @Before
    fun setUp() {
        installKeyStore()
        // HTTP/1.1, so that "Connection: close" makes each download open its own tunnel.
        server.protocols = listOf(Protocol.HTTP_1_1)
        // Reading certificate here runs its lazy initialiser, which sets the trust store
        // properties before any client is built. The true argument makes the server expect a plain
        // CONNECT before the TLS handshake.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.start()
        // Clients that honour the JVM's https proxy properties now send every https request here,
        // including those for the made-up host names that the certificate lists as alternative
        // names.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.shutdown()
    }

    /** Queues [response] behind the tunnel that each new connection opens first. */
    private fun answer(response: MockResponse) {
        // Each fetch therefore uses two queued responses and shows up as two recorded requests:
        // one download counts 2 in requestCount.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        server.enqueue(response.setHeader("Connection", "close"))
    }

    private fun image() = Buffer().apply {
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, outputStream())
    }

    private fun notifyWithAvatar(url: String = avatarUrl) = notify(mapOf("senderAvatarUrl" to url))

    @Test
    fun deliveryReceiptIsPostedWithTheStoredJwt() {
        storeSecure("jwt_token" to "jwt-1")
        answer(MockResponse())
        deliver(mapOf("type" to "read", "messageId" to "m1", "conversationId" to "c1"))

        // The first recorded request is the tunnel to the API host on port 443, and the second is
        // the receipt sent through it.
        assertEquals("CONNECT taski-api.example:443 HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS)!!.requestLine)
        val post = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /push-delivered HTTP/1.1", post.requestLine)
        assertEquals("Bearer jwt-1", post.getHeader("Authorization"))
        assertEquals("android-fcm-bg", post.getHeader("X-Taski-Client"))
        val body = JSONObject(post.body.readUtf8())
        assertEquals(listOf("m1", "c1", "android-fcm-bg"), listOf("messageId", "conversationId", "source").map(body::getString))
        assertTrue(body.getLong("deliveredAt") > 0)
    }

    @Test
    fun noReceiptWithoutJwtOrWithoutBothIds() {
        // This first delivery comes before any JWT is stored, and the next two each lack one of
        // the ids.
        deliver(mapOf("type" to "read", "messageId" to "m1", "conversationId" to "c1"))
        storeSecure("jwt_token" to "jwt-1")
        deliver(mapOf("type" to "read", "messageId" to "m1"))
        deliver(mapOf("type" to "read", "conversationId" to "c1"))
        // Half a second with nothing recorded shows that none of the three deliveries reached the
        // server.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun avatarIsDownloadedOnceShownAndCached() {
        grantNotifications()
        answer(MockResponse().setBody(image()))
        val first = notifyWithAvatar()
        assertNotNull(first.getLargeIcon())
        val sender = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(first)!!.messages.single().person!!
        assertNotNull(sender.icon)
        server.takeRequest()
        assertEquals("GET /ann.png HTTP/1.1", server.takeRequest().requestLine)
        // The cached file is named with 32 lowercase hex characters and a .jpg suffix.
        assertTrue(avatarDir.list()!!.single().matches(Regex("[0-9a-f]{32}\\.jpg")))

        assertNotNull(notifyWithAvatar().getLargeIcon())
        // There are still two requests, the CONNECT and GET of the first notification, so the
        // second icon came from the cache.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun avatarRefusalsAndCacheRules() {
        grantNotifications()
        assertNull(notifyWithAvatar("http://avatars.example/ann.png").getLargeIcon())
        assertEquals(0, server.requestCount)
        val refused = listOf(
            MockResponse().setResponseCode(500),
            MockResponse(),
            MockResponse().setBody(Buffer().write(ByteArray(2 * 1024 * 1024 + 1))),
        )
        for (response in refused) {
            answer(response)
            assertNull(notifyWithAvatar().getLargeIcon())
        }
        // The http refusal and the three failed downloads each still posted a notification, just
        // without a large icon.
        assertEquals(4, postedNotifications().size)

        // A 4xx drops a stale cached file.
        answer(MockResponse().setBody(image()))
        notifyWithAvatar()
        val cached = avatarDir.listFiles()!!.single()
        // Backdating by eight days makes the cache entry stale, so the next notification asks the
        // server again and gets the 404.
        cached.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        answer(MockResponse().setResponseCode(404))
        notifyWithAvatar()
        assertFalse(cached.exists())

        // Past 100 files the oldest go first.
        val now = System.currentTimeMillis()
        // Modification times run from 100 s before now for old0 to 1 s before now for old99, so
        // old0 is the oldest.
        for (i in 0 until 100) {
            File(avatarDir, "old$i.jpg").apply { writeBytes(byteArrayOf(1)) }.setLastModified(now - 100_000 + i * 1000L)
        }
        answer(MockResponse().setBody(image()))
        notifyWithAvatar()
        // The 100 old files plus the new download make 101, and trimming back to 100 removes only
        // old0.
        assertEquals(100, avatarDir.list()!!.size)
        assertFalse(File(avatarDir, "old0.jpg").exists())
        assertTrue(File(avatarDir, "old1.jpg").exists())
    }

    companion object {
        /**
         * One certificate for the whole JVM, kept in a system property across Robolectric's class
         * loaders: the service's clients, once built, keep the trust store they read then.
         */
        private val certificate: HeldCertificate by lazy {
            // A later class loader finds the PEM left by trust() and decodes the same certificate
            // and key instead of building new ones.
            System.getProperty("taski.test.certificate")?.let { HeldCertificate.decode(it) }
                ?: HeldCertificate.Builder()
                    .addSubjectAlternativeName("taski-api.example")
                    .addSubjectAlternativeName("avatars.example")
                    .build()
                    .also(::trust)
        }

        private fun trust(held: HeldCertificate) {
            val store = KeyStore.getInstance("JKS").apply {
                load(null, null)
                setCertificateEntry("taski-test", held.certificate)
            }
            val file = File.createTempFile("taski-trust", ".jks").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            // These properties point the JVM's default trust manager at that file, so TLS clients
            // built afterwards accept the server's certificate.
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "JKS")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("taski.test.certificate", held.certificatePem() + held.privateKeyPkcs8Pem())
        }
    }
}
