package chat.taski.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject

/**
 * FirebaseMessagingService nativo.
 *
 * Cosa fa questo service:
 *  1. Inoltra token e messaggi al Capacitor plugin `PushNotificationsPlugin`
 *     (`onNewToken` / `sendRemoteMessage`).
 *  2. Se il data payload contiene `messageId` e `conversationId`, invia una
 *     delivery receipt POST non bloccante a `/push-delivered` con JWT Bearer da
 *     EncryptedSharedPreferences. Body:
 *     `{ messageId, conversationId, deliveredAt, source: 'android-fcm-bg' }`.
 *  3. Per `type=="message"` costruisce una notifica `NotificationCompat.MessagingStyle`
 *     con `conv:<conversationId>` come tag. Il body è il testo decifrato da
 *     `encryptedContent` (X25519 + HKDF-SHA256 + AES-GCM, chiave privata in
 *     EncryptedSharedPreferences), una label fissa per i media o un testo generico.
 *     Il `PendingIntent` apre `MainActivity` con `openConversationId` / `openMessageId`.
 *  4. L'avatar del mittente viene scaricato con OkHttp e messo in cache per 7 giorni
 *     in `cacheDir/taski_avatars`.
 */
class TaskiMessagingService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    // Forwarda il nuovo token al plugin Capacitor.
    try {
      PushNotificationsPlugin.onNewToken(token)
    } catch (t: Throwable) {
      Log.w(TAG, "Capacitor onNewToken forwarding failed", t)
    }
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    super.onMessageReceived(remoteMessage)

    // 1) Forward al Capacitor plugin → React listener `pushNotificationReceived`.
    try {
      // Forwarding happens before the empty-data return, so the plugin sees every message,
      // including ones without a data payload.
      PushNotificationsPlugin.sendRemoteMessage(remoteMessage)
    } catch (t: Throwable) {
      Log.w(TAG, "Capacitor sendRemoteMessage forwarding failed", t)
    }

    // 2) Delivery receipt fire-and-forget, solo se il payload non è vuoto e
    //    contiene messageId + conversationId.
    val data = remoteMessage.data
    if (data.isEmpty()) {
      Log.d(TAG, "Ignoring FCM message with empty data payload")
      return
    }
    val type = data["type"] ?: ""
    val messageId = data["messageId"] ?: ""
    val conversationId = data["conversationId"] ?: ""
    if (messageId.isNotEmpty() && conversationId.isNotEmpty()) {
      // The receipt is queued before the type check and before the permission check. It is
      // therefore sent for every type carrying both ids, even when no notification is shown.
      postDeliveryReceiptAsync(messageId, conversationId)
    }

    // 3) Solo type=="message" genera una notifica locale custom.
    if (type != "message") {
      return
    }

    try {
      showMessageNotification(data)
    } catch (t: Throwable) {
      Log.e(TAG, "Failed to build/show notification", t)
    }
  }

  private fun showMessageNotification(data: Map<String, String>) {
    val messageId = data["messageId"] ?: ""
    val conversationId = data["conversationId"] ?: ""
    val senderId = data["senderId"] ?: ""
    val senderPhone = data["senderPhone"] ?: ""
    val senderDisplayName = data["senderDisplayName"] ?: ""
    val senderAvatarUrl = data["senderAvatarUrl"] ?: ""
    val senderPublicKey = data["senderPublicKey"] ?: ""
    val encryptedContent = data["encryptedContent"] ?: ""
    // A missing value is null, and the null-safe equals returns false, so the message is treated
    // as one-to-one.
    val isGroup = data["isGroup"].equals("true", ignoreCase = true)
    // messageType decide se il body è una label media fissa; default "text".
    val messageType = data["messageType"]?.ifEmpty { "text" } ?: "text"

    // Opened once and shared by name resolution and key lookup. If null, the title falls back past
    // the addressbook and the body is generic.
    val prefs = openSecurePrefs()

    // ─── Display name risolto client-side ─────────────────────────────────
    //   Fallback chain: addressbook_v1 (per phone) → senderPhone →
    //   senderDisplayName (server snapshot) → "Taski".
    val senderDisplayNameResolved = resolveDisplayName(
      senderPhone = senderPhone,
      fallbackDisplayName = senderDisplayName,
      addressbookJson = prefs?.getString(ADDRESSBOOK_KEY, null),
    )

    // ─── Preview body ─────────────────────────────────────────────────────
    //   - group/channel   → body generico fisso
    //   - media types    → label fissa
    //   - text/cifrato   → decrypt SE chiave disponibile, ALTRIMENTI fallback
    //                        generico (mai preview cifrato visibile)
    val body = buildBody(
      messageType = messageType,
      isGroup = isGroup,
      encryptedContent = encryptedContent,
      senderPublicKeyB64 = senderPublicKey,
      prefs = prefs,
    )

    ensureChannel()

    val launchIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra("openConversationId", conversationId)
      putExtra("openMessageId", messageId)
    }
    // requestCode stabile per conversationId → tap della notifica per una
    // conversazione specifica NON sovrascrive il PendingIntent di un'altra.
    val requestCode = stableRequestCode(conversationId)
    val pendingFlags =
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val contentIntent = PendingIntent.getActivity(
      this, requestCode, launchIntent, pendingFlags,
    )

    val smallIcon = resolveSmallIconRes()

    // This runs synchronously on the messaging thread. Posting the notification waits for the
    // avatar, bounded by the avatar client's 3 s callTimeout.
    val avatarBitmap = fetchAvatarBitmap(senderAvatarUrl)

    // ─── Person del mittente ──────────────────────────────────────────────
    //   `setName(displayName)` è il nome mostrato nella notifica.
    //   `setKey` usa senderPhone, oppure senderId se il phone manca.
    //   `setIcon(IconCompat.createWithBitmap(bitmap))` se l'avatar è stato fetchato.
    val personKey = senderPhone.ifEmpty { senderId }
    val personBuilder = Person.Builder().setName(senderDisplayNameResolved)
    if (personKey.isNotEmpty()) personBuilder.setKey(personKey)
    if (avatarBitmap != null) {
      try {
        personBuilder.setIcon(IconCompat.createWithBitmap(avatarBitmap))
      } catch (t: Throwable) {
        Log.w(TAG, "Person.setIcon failed", t)
      }
    }
    val senderPerson = personBuilder.build()
    val mePerson = Person.Builder().setName("Tu").setKey(ME_PERSON_KEY).build()

    val messagingStyle = NotificationCompat.MessagingStyle(mePerson)
      .addMessage(body, System.currentTimeMillis(), senderPerson)
      .setGroupConversation(isGroup)
    // One-to-one conversations get no title, so the sender Person's name is what is shown.
    if (isGroup) {
      // Per i gruppi usiamo il display name risolto come conversation title.
      messagingStyle.conversationTitle = senderDisplayNameResolved
    }

    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(smallIcon)
      .setColor(BRAND_PURPLE)
      .setColorized(false)
      .setContentTitle(senderDisplayNameResolved)
      .setContentText(body)
      .setStyle(messagingStyle)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setGroup(NOTIFICATION_GROUP)
      .setContentIntent(contentIntent)
    if (avatarBitmap != null) {
      // LargeIcon mostra l'avatar a sinistra della notifica.
      notification.setLargeIcon(avatarBitmap)
    }

    val nm = NotificationManagerCompat.from(this)

    // Tag stabile per conversazione; l'id è sempre nuovo e progressivo.
    val tag: String? = if (conversationId.isNotEmpty()) "conv:$conversationId" else null
    // The counter lives in the companion and restarts at 1 with the process, so ids repeat across
    // process restarts.
    val id = nextNotificationId()

    // On API 33+ without the grant, the notification is built but not posted. The delivery receipt
    // has already been queued.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != android.content.pm.PackageManager.PERMISSION_GRANTED
      ) {
        Log.w(TAG, "POST_NOTIFICATIONS not granted, skipping notification show")
        return
      }
    }

    try {
      if (tag != null) {
        nm.notify(tag, id, notification.build())
      } else {
        nm.notify(id, notification.build())
      }
    } catch (se: SecurityException) {
      Log.w(TAG, "Failed to post notification", se)
    }
  }

  /**
   * getIdentifier returns 0 when a resource is missing. The last lookup can also be 0.
   */
  private fun resolveSmallIconRes(): Int {
    val pkg = packageName
    val statusBar: Int =
      resources.getIdentifier(NOTIFICATION_ICON, "drawable", pkg)
    if (statusBar != 0) return statusBar

    val foregroundMipmap = resources.getIdentifier(NOTIFICATION_ICON_FALLBACK, "mipmap", pkg)
    if (foregroundMipmap != 0) return foregroundMipmap

    val foregroundDrawable = resources.getIdentifier(NOTIFICATION_ICON_FALLBACK, "drawable", pkg)
    if (foregroundDrawable != 0) return foregroundDrawable

    return resources.getIdentifier("ic_launcher", "mipmap", pkg)
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // A channel is created only once. Android keeps the existing channel's importance and user
    // settings, so later edits to the values below do not reach installed channels.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return

    // IMPORTANCE_HIGH = heads-up + suono + vibrazione.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Messaggi",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "Nuovi messaggi Taski"
      enableLights(true)
      enableVibration(true)
      setShowBadge(true)
    }
    nm.createNotificationChannel(channel)
  }

  /**
   * requestCode stabile per conversationId (hash non negativo), 0 se vuoto.
   * Due notifiche su conversazioni diverse hanno PendingIntent distinti.
   */
  private fun stableRequestCode(conversationId: String): Int {
    if (conversationId.isEmpty()) return 0
    // The mask clears the sign bit, so the code is never negative. For example, a hashCode of -5
    // (0xFFFFFFFB) becomes 2147483643. Two different conversation ids can hash to the same code.
    // They then share one PendingIntent, and FLAG_UPDATE_CURRENT keeps only the newest extras.
    return conversationId.hashCode() and 0x7FFFFFFF
  }

  // ── Avatar fetch + cache ───────────────────────────────────────────────

  /**
   * Fetch avatar via OkHttp con cache disco 7gg in `cacheDir/taski_avatars`.
   * Hash URL → SHA-256 prefix → filename. Cache hit non fa HTTP. Cache miss
   * fetcha, salva su disco, decodifica bitmap. Fallback null se l'URL non è
   * https, il server risponde errore, l'image è troppo grande, o qualsiasi
   * eccezione di IO.
   *
   * Eviction best-effort (LRU-by-mtime con cap MAX_CACHE_ENTRIES) in
   * `evictOldCacheEntries()` su ogni miss scritto.
   */
  private fun fetchAvatarBitmap(avatarUrl: String): Bitmap? {
    if (avatarUrl.isEmpty()) return null
    // Solo URL HTTPS.
    if (!avatarUrl.startsWith("https://")) return null

    // 32 hex chars are the first 16 bytes of the digest. The URL itself never appears in the file
    // name.
    val cacheKey = sha256Hex(avatarUrl).substring(0, 32)
    val cacheDir = avatarCacheDir()
    if (cacheDir == null) {
      // Disk cache unavailable: tenta comunque un download one-shot, no cache.
      return downloadAvatar(avatarUrl, cacheFile = null)
    }
    val cacheFile = File(cacheDir, "$cacheKey.jpg")

    // Cache hit recente (meno di CACHE_TTL_MS) → bitmap da file.
    if (cacheFile.isFile && cacheFile.length() > 0) {
      val ageMs = System.currentTimeMillis() - cacheFile.lastModified()
      // Files older than 7 days (604,800,000 ms) are downloaded again. A successful download
      // overwrites the same file name.
      if (ageMs < CACHE_TTL_MS) {
        val cached = decodeBitmap(cacheFile)
        if (cached != null) {
          // Touch per LRU eviction (last-modified aggiornato → file più recente).
          try { cacheFile.setLastModified(System.currentTimeMillis()) } catch (_: Throwable) {}
          return cached
        }
      }
    }

    return downloadAvatar(avatarUrl, cacheFile)
  }

  private fun downloadAvatar(avatarUrl: String, cacheFile: File?): Bitmap? {
    val request = try {
      Request.Builder().url(avatarUrl).get().build()
    } catch (t: Throwable) {
      Log.w(TAG, "avatar request build failed", t)
      return null
    }
    return try {
      avatarHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
          // 4xx → invalida la cache entry esistente.
          val code = response.code
          // Only a 4xx removes the cached file. 5xx responses and network errors leave it in
          // place.
          if (code in 400..499 && cacheFile != null && cacheFile.exists()) {
            try { cacheFile.delete() } catch (_: Throwable) {}
          }
          return@use null
        }
        val body = response.body ?: return@use null
        // Rifiuta payload vuoti o >2MB.
        val bytes = body.bytes()
        // The size limit is checked after the whole body has been read into memory. The 3 s
        // callTimeout bounds how long that read can take.
        if (bytes.isEmpty() || bytes.size > MAX_AVATAR_BYTES) return@use null
        val bitmap = decodeBitmap(bytes) ?: return@use null
        if (cacheFile != null) {
          // Bytes are written to disk only after they decode, so the cache holds only decodable
          // images.
          persistAvatar(cacheFile, bytes)
        }
        bitmap
      }
    } catch (t: Throwable) {
      Log.w(TAG, "avatar download failed", t)
      null
    }
  }

  private fun persistAvatar(target: File, bytes: ByteArray) {
    // Write atomico: temp + rename. Evita letture parziali in cache hit
    // concorrente.
    val temp = File(target.parentFile, "${target.name}.tmp")
    try {
      temp.outputStream().use { it.write(bytes) }
      // renameTo reports failure by returning false rather than throwing. The fallback deletes the
      // existing target and retries once.
      if (!temp.renameTo(target)) {
        // Fallback se il rename fallisce: rimuove il target e riprova.
        if (target.exists()) target.delete()
        temp.renameTo(target)
      }
      // Best-effort eviction dei .jpg più vecchi oltre il cap.
      evictOldCacheEntries(target.parentFile)
    } catch (t: Throwable) {
      Log.w(TAG, "avatar persist failed", t)
      try {
        temp.delete()
      } catch (_: Throwable) {}
    }
  }

  /**
   * Cleanup LRU-by-mtime keep-newest-N sui file `.jpg`.
   * Best-effort: ignora errori.
   */
  private fun evictOldCacheEntries(dir: File?) {
    if (dir == null || !dir.isDirectory) return
    val entries = dir.listFiles { f -> f.isFile && f.name.endsWith(".jpg") } ?: return
    if (entries.size <= MAX_CACHE_ENTRIES) return
    // Sorted oldest first. Only successful deletes count toward toRemove, so with 103 entries the
    // loop removes up to the 3 oldest removable files.
    entries.sortBy { it.lastModified() }
    val toRemove = entries.size - MAX_CACHE_ENTRIES
    var removed = 0
    for (f in entries) {
      if (removed >= toRemove) break
      try {
        if (f.delete()) removed++
      } catch (_: Throwable) {}
    }
  }

  private fun avatarCacheDir(): File? {
    return try {
      val dir = File(cacheDir, AVATAR_CACHE_DIR)
      if (!dir.exists() && !dir.mkdirs()) {
        Log.w(TAG, "avatar cache dir mkdirs failed: $dir")
        return null
      }
      dir
    } catch (t: Throwable) {
      Log.w(TAG, "avatar cache dir unavailable", t)
      null
    }
  }

  private fun decodeBitmap(file: File): Bitmap? {
    if (!file.exists() || file.length() == 0L) return null
    return try {
      val opts = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
      }
      // With inJustDecodeBounds this call returns no bitmap and only fills outWidth/outHeight. If
      // the data is not a readable image, those stay non-positive and computeSampleSize returns 1.
      BitmapFactory.decodeFile(file.absolutePath, opts)
      val sample = computeSampleSize(opts.outWidth, opts.outHeight)
      val loadOpts = BitmapFactory.Options().apply {
        inSampleSize = sample
      }
      BitmapFactory.decodeFile(file.absolutePath, loadOpts)
    } catch (t: Throwable) {
      Log.w(TAG, "avatar decode (file) failed", t)
      null
    }
  }

  private fun decodeBitmap(bytes: ByteArray): Bitmap? {
    if (bytes.isEmpty()) return null
    return try {
      val opts = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
      }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
      val sample = computeSampleSize(opts.outWidth, opts.outHeight)
      val loadOpts = BitmapFactory.Options().apply {
        inSampleSize = sample
      }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, loadOpts)
    } catch (t: Throwable) {
      Log.w(TAG, "avatar decode (bytes) failed", t)
      null
    }
  }

  private fun computeSampleSize(width: Int, height: Int): Int {
    var sample = 1
    if (width <= 0 || height <= 0) return sample
    var w = width
    var h = height
    // Halves the size while both halved sides stay at or above AVATAR_TARGET_PX, so the result is
    // a power of two and neither side drops below 256. For example, 1024x768 gives sample 2 and a
    // 512x384 bitmap, because a second halving would make the height 192.
    while (w / 2 >= AVATAR_TARGET_PX && h / 2 >= AVATAR_TARGET_PX) {
      w /= 2
      h /= 2
      sample *= 2
    }
    return sample
  }

  private fun sha256Hex(input: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(input.toByteArray(Charsets.UTF_8))
    val out = StringBuilder(digest.size * 2)
    for (b in digest) {
      out.append(HEX_CHARS[(b.toInt() ushr 4) and 0x0F])
      out.append(HEX_CHARS[b.toInt() and 0x0F])
    }
    return out.toString()
  }

  /**
   * Client OkHttp dedicato all'avatar fetch. Riusiamo una istanza statica
   * per evitare di ricreare il connection pool ad ogni push.
   */
  private fun avatarHttpClient(): OkHttpClient {
    // Double-checked locking: @Volatile makes the published client visible without the lock. Both
    // clients lock the same class object.
    sharedAvatarClient?.let { return it }
    synchronized(TaskiMessagingService::class.java) {
      val existing = sharedAvatarClient
      if (existing != null) return existing
      val client = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
      sharedAvatarClient = client
      return client
    }
  }

  // ── Display name resolution (addressbook → phone → server snapshot) ────

  /**
   * Risolve il display name per il title della notifica.
   *
   *   1. addressbook_v1 JSON map (chiave = senderPhone)
   *   2. senderPhone (raw)
   *   3. fallbackDisplayName (server snapshot `senderDisplayName` da FCM payload)
   *   4. "Taski" (totale miss)
   */
  private fun resolveDisplayName(
    senderPhone: String,
    fallbackDisplayName: String,
    addressbookJson: String?,
  ): String {
    // 1. addressbook per phone.
    if (senderPhone.isNotEmpty() && !addressbookJson.isNullOrEmpty()) {
      try {
        val map = JSONObject(addressbookJson)
        // Lookup is an exact match on the raw senderPhone string, with no normalisation. A missing
        // key yields "".
        val resolved = map.optString(senderPhone, "")
        if (resolved.isNotEmpty()) return resolved
      } catch (t: Throwable) {
        Log.w(TAG, "addressbook_v1 JSON parse failed", t)
      }
    }
    // 2. phone raw, poi server snapshot senderDisplayName.
    if (senderPhone.isNotEmpty()) return senderPhone
    if (fallbackDisplayName.isNotEmpty()) return fallbackDisplayName
    // 3. ultimo fallback
    return "Taski"
  }

  // ── Body preview builder ───────────────────────────────────────────────

  /**
   * Costruisce il body preview della notifica.
   *
   *  - group/channel → SEMPRE body generico.
   *  - media types → label fissa (foto/video/voice/file/sticker/gif/...).
   *  - text/encrypted → SE encryptedContent + senderPublicKey + private key
   *    sono tutti presenti E il decrypt riesce, mostra il plaintext
   *    troncato a 200 char. Altrimenti: fallback generico.
   *  - Il payload cifrato non finisce mai nella preview.
   */
  private fun buildBody(
    messageType: String,
    isGroup: Boolean,
    encryptedContent: String,
    senderPublicKeyB64: String,
    prefs: SharedPreferences?,
  ): String {
    // 1. group/channel: body generico anche se encryptedContent è presente.
    if (isGroup) return FALLBACK_GROUP

    // 2. media types → label fissa, nessun decrypt.
    val mediaLabel = mediaTypeFallback(messageType)
    if (mediaLabel != null) return mediaLabel

    // 3. text/encrypted: serve sia encryptedContent che senderPublicKey E
    //    una chiave privata salvata correttamente.
    if (encryptedContent.isEmpty() || senderPublicKeyB64.isEmpty()) {
      return FALLBACK_GENERIC
    }
    val privateKeyB64 = prefs?.getString(PRIVATE_KEY_KEY, null)
    if (privateKeyB64.isNullOrEmpty()) {
      // Chiave non disponibile: fallback generico per evitare preview cifrati.
      return FALLBACK_GENERIC
    }
    return try {
      truncateBody(decryptE2EE(encryptedContent, senderPublicKeyB64, privateKeyB64))
    } catch (t: Throwable) {
      Log.w(TAG, "E2EE decrypt failed for push preview", t)
      FALLBACK_GENERIC
    }
  }

  private fun mediaTypeFallback(messageType: String): String? {
    return when (messageType.lowercase()) {
      "image", "photo" -> "\uD83D\uDCF7 Foto"
      "video" -> "\uD83C\uDFA5 Video"
      "audio", "voice_note", "voicemessage", "voice" -> "\uD83C\uDFA4 Vocale"
      "file", "document" -> "\uD83D\uDCC4 Documento"
      "gif" -> "GIF"
      "sticker" -> "\uD83C\uDFA8 Sticker"
      "location" -> "\uD83D\uDCCD Posizione"
      "contact" -> "\uD83D\uDC64 Contatto"
      else -> null
    }
  }

  private fun truncateBody(value: String): String =
    if (value.length <= BODY_MAX_LEN) value else value.substring(0, BODY_MAX_LEN - 1) + "…"

  // ── Delivery receipt ───────────────────────────────────────────────────

  /**
   * Emette delivery receipt POST non bloccante a /push-delivered
   * per il messageId ricevuto via FCM.
   *
   * Fire-and-forget (enqueue). Senza secure prefs o senza JWT la receipt
   * viene saltata con log.
   */
  private fun postDeliveryReceiptAsync(messageId: String, conversationId: String) {
    val prefs = openSecurePrefs() ?: run {
      Log.w(TAG, "Skipping delivery receipt: secure prefs unavailable")
      return
    }
    val jwt = prefs.getString(JWT_TOKEN_KEY, null)
    if (jwt.isNullOrEmpty()) {
      Log.w(TAG, "Skipping delivery receipt: no JWT token")
      return
    }

    val body = JSONObject().apply {
      put("messageId", messageId)
      put("conversationId", conversationId)
      // Epoch milliseconds from the device clock, not server time.
      put("deliveredAt", System.currentTimeMillis())
      put("source", "android-fcm-bg")
    }.toString()
    val requestBody = body.toRequestBody(JSON_MEDIA_TYPE)
    val request = Request.Builder()
      .url(DELIVERY_RECEIPT_URL)
      .post(requestBody)
      .header("Authorization", "Bearer $jwt")
      .header("Content-Type", "application/json")
      .header("X-Taski-Client", "android-fcm-bg")
      .build()

    // Enqueue async: onMessageReceived non attende la risposta.
    httpClient().newCall(request).enqueue(
      object : Callback {
        override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
          Log.w(TAG, "delivery receipt POST failed", e)
        }
        override fun onResponse(call: okhttp3.Call, response: Response) {
          // use closes the response body, which releases the connection back to the shared pool.
          response.use {
            if (!it.isSuccessful) {
              Log.w(TAG, "delivery receipt non-2xx: ${it.code}")
            }
          }
        }
      },
    )
  }

  /**
   * OkHttp client condiviso con timeout di 5s. Riusiamo una istanza statica
   * per evitare che ogni push ri-allochi pool/dispatcher.
   */
  private fun httpClient(): OkHttpClient {
    sharedClient?.let { return it }
    synchronized(TaskiMessagingService::class.java) {
      val existing = sharedClient
      if (existing != null) return existing
      val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
      sharedClient = client
      return client
    }
  }

  // ── E2EE decryption ────────────────────────────────────────────────────

  /**
   * Decifra il payload encryptedContent usando X25519 ECDH + HKDF-SHA256 +
   * AES-256-GCM.
   *
   *  - private key DEVE essere esattamente 32 byte (X25519 raw scalar),
   *    altrimenti IllegalArgumentException.
   *  - sender public key DEVE essere esattamente 32 byte (X25519 raw public).
   *    Stesso check.
   *  - encryptedContent decoded DEVE essere > IV(12) + tag(16) = 28 byte.
   *  - HKDF (salt vuoto, info HKDF_INFO) output 32 byte (AES-256).
   *  - Layout: IV(12) || ciphertext+tag.
   */
  private fun decryptE2EE(encryptedContentB64: String, senderPublicKeyB64: String, privateKeyB64: String): String {
    val encrypted = Base64.decode(encryptedContentB64, Base64.DEFAULT)
    // At least 29 bytes are required: a 12-byte IV, a 16-byte tag and at least one ciphertext
    // byte. Base64 decoding of malformed input throws, and buildBody turns that into the generic
    // text.
    if (encrypted.size <= IV_LEN + GCM_TAG_LEN) {
      throw IllegalArgumentException("encryptedContent too short: ${encrypted.size}")
    }

    val privateKeyBytes = Base64.decode(privateKeyB64, Base64.DEFAULT)
    if (privateKeyBytes.size != X25519_KEY_LEN) {
      throw IllegalArgumentException("private key length=${privateKeyBytes.size}, expected $X25519_KEY_LEN")
    }
    val senderPublicKeyBytes = Base64.decode(senderPublicKeyB64, Base64.DEFAULT)
    if (senderPublicKeyBytes.size != X25519_KEY_LEN) {
      throw IllegalArgumentException("sender public key length=${senderPublicKeyBytes.size}, expected $X25519_KEY_LEN")
    }

    val privateKey = X25519PrivateKeyParameters(privateKeyBytes, 0)
    val senderPublicKey = X25519PublicKeyParameters(senderPublicKeyBytes, 0)

    val agreement = X25519Agreement()
    agreement.init(privateKey)
    val sharedSecret = ByteArray(agreement.agreementSize)
    // X25519 yields a 32-byte shared secret, which feeds HKDF below.
    agreement.calculateAgreement(senderPublicKey, sharedSecret, 0)

    val hkdf = HKDFBytesGenerator(SHA256Digest())
    // The info bytes and the empty salt must match what the sender used to derive the key, or the
    // tag check below fails.
    hkdf.init(HKDFParameters(sharedSecret, ByteArray(0), HKDF_INFO))
    val aesKey = ByteArray(HKDF_OUTPUT_LEN)
    hkdf.generateBytes(aesKey, 0, aesKey.size)

    val iv = encrypted.copyOfRange(0, IV_LEN)
    val ciphertextWithTag = encrypted.copyOfRange(IV_LEN, encrypted.size)

    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val keySpec = SecretKeySpec(aesKey, "AES")
    val gcmSpec = GCMParameterSpec(GCM_TAG_BITS, iv)
    cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
    // A wrong key, IV or tag makes doFinal throw instead of returning garbage. buildBody catches
    // this and shows FALLBACK_GENERIC.
    val plaintext = cipher.doFinal(ciphertextWithTag)

    // Wipe key bytes from heap.
    java.util.Arrays.fill(aesKey, 0.toByte())
    java.util.Arrays.fill(sharedSecret, 0.toByte())

    return String(plaintext, Charsets.UTF_8)
  }

  // ── EncryptedSharedPreferences (cifrato AndroidX Security Crypto AES256) ─

  private fun openSecurePrefs(): SharedPreferences? {
    return try {
      // The file name and key schemes must match those used wherever the JWT, private key and
      // addressbook are written. Otherwise reads return null or throw.
      val masterKey = MasterKey.Builder(applicationContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
      EncryptedSharedPreferences.create(
        applicationContext,
        SECURE_PREFS_FILE,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    } catch (t: Throwable) {
      Log.w(TAG, "EncryptedSharedPreferences unavailable", t)
      null
    }
  }

  companion object {
    private const val TAG = "TaskiMessagingService"

    private const val CHANNEL_ID = "taski-messages"
    private const val NOTIFICATION_GROUP = "messages"
    private const val NOTIFICATION_ICON = "ic_stat_notification"
    private const val NOTIFICATION_ICON_FALLBACK = "ic_launcher_foreground"

    // Brand purple #7C3AED
    private const val BRAND_PURPLE = 0xFF7C3AED.toInt()

    // EncryptedSharedPreferences.
    private const val SECURE_PREFS_FILE = "taski_secure_prefs"
    private const val PRIVATE_KEY_KEY = "private_key_x25519"
    private const val JWT_TOKEN_KEY = "jwt_token"
    private const val ADDRESSBOOK_KEY = "addressbook_v1"

    // Parametri E2EE per la preview body.
    private val HKDF_INFO = "taski-e2ee".toByteArray(Charsets.UTF_8)
    private const val IV_LEN = 12
    private const val GCM_TAG_BITS = 128
    private const val X25519_KEY_LEN = 32
    private const val HKDF_OUTPUT_LEN = 32
    private const val GCM_TAG_LEN = 16
    private const val BODY_MAX_LEN = 200

    // Avatar fetch + cache.
    private const val AVATAR_CACHE_DIR = "taski_avatars"
    private const val AVATAR_TARGET_PX = 256 // downsample avatar a 256px max
    private const val MAX_AVATAR_BYTES = 2 * 1024 * 1024 // rifiuta >2MB
    /**
     * Max 100 entry in `cacheDir/taski_avatars`.
     * Eviction best-effort su ogni miss scritto via `evictOldCacheEntries()`.
     */
    private const val MAX_CACHE_ENTRIES = 100
    /**
     * TTL della cache avatar, usato nel freshness check di `fetchAvatarBitmap()`.
     */
    private const val CACHE_TTL_MS = 7L * 24L * 60L * 60L * 1000L // 7 days

    // Fallback copy preview (group/generic).
    private const val FALLBACK_GENERIC = "Ti ha mandato un nuovo messaggio"
    private const val FALLBACK_GROUP = "Hai un nuovo messaggio nel gruppo"

    // MessagingStyle person keys.
    private const val ME_PERSON_KEY = "me" // l'utente stesso (lato MIO)

    // Delivery receipt endpoint.
    private const val DELIVERY_RECEIPT_URL = "https://taski-api.example/push-delivered"

    // Notification id counter atomico.
    private val notificationIdSeq = AtomicInteger(1)
    private fun nextNotificationId(): Int = notificationIdSeq.getAndIncrement()

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    @Volatile
    private var sharedClient: OkHttpClient? = null

    // Avatar fetch ha timeout più aggressivo (2s) — la notifica deve uscire
    // anche se l'avatar non arriva in tempo. Stessa istanza riutilizzata.
    @Volatile
    private var sharedAvatarClient: OkHttpClient? = null

    private val HEX_CHARS = "0123456789abcdef".toCharArray()
  }
}
