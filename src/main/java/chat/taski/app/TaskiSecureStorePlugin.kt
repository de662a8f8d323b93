/*
 * Exposes a key-value store to the web layer as a Capacitor plugin, holding strings in an
 * encrypted preferences file, plus one call that sets the window background color. The preferences
 * instance is built once, on first use, and is shared by the storage methods. Each method reads
 * its arguments from the PluginCall and rejects when a required one is missing. It then resolves
 * with no data, except getValue, which returns the stored string under "value".
 */
package chat.taski.app

import android.content.SharedPreferences
import android.graphics.Color
import android.view.View

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "TaskiSecureStore")
class TaskiSecureStorePlugin : Plugin() {

    /**
     * Built on first access inside a method's try block, so a key or file failure rejects that
     * call; Kotlin's lazy retries the initializer on the next access if it threw.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // SIV encrypts key names deterministically, so the same name always finds the same stored
        // entry.
        EncryptedSharedPreferences.create(
            context,
            "taski_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    @PluginMethod
    fun setValue(call: PluginCall) {
        val key = call.getString("key")
        if (key.isNullOrEmpty()) {
            call.reject("missing key")
            return
        }
        val value = call.getString("value")
        try {
            val ed = prefs.edit()
            // A null or absent value deletes the key instead of storing anything.
            if (value == null) {
                ed.remove(key)
            } else {
                ed.putString(key, value)
            }
            // apply updates memory at once and writes to disk in the background, so the call
            // resolves before the write finishes.
            ed.apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("setValue failed: ${e.message}", e)
        }
    }

    @PluginMethod
    fun getValue(call: PluginCall) {
        val key = call.getString("key")
        if (key.isNullOrEmpty()) {
            call.reject("missing key")
            return
        }
        try {
            val v = prefs.getString(key, null)
            val ret = JSObject()
            ret.put("value", v)
            call.resolve(ret)
        } catch (e: Exception) {
            call.reject("getValue failed: ${e.message}", e)
        }
    }

    @PluginMethod
    fun setBatch(call: PluginCall) {
        val pairs = call.getArray("pairs")
        if (pairs == null) {
            call.reject("missing pairs")
            return
        }
        try {
            val ed = prefs.edit()
            val len = pairs.length()
            // All pairs share one editor; a non-object element throws before apply, so none of the
            // batch is saved.
            for (i in 0 until len) {
                val o = pairs.getJSONObject(i)
                val k = o.optString("key")
                // Entries without a usable key are skipped silently rather than failing the batch.
                if (k.isNullOrEmpty()) continue
                if (o.isNull("value")) {
                    ed.remove(k)
                } else {
                    // optString turns non-string values into text, for example 5 is stored as "5".
                    ed.putString(k, o.optString("value", ""))
                }
            }
            ed.apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("setBatch failed: ${e.message}", e)
        }
    }

    @PluginMethod
    fun removeValue(call: PluginCall) {
        val key = call.getString("key")
        if (key.isNullOrEmpty()) {
            call.reject("missing key")
            return
        }
        try {
            prefs.edit().remove(key).apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("removeValue failed: ${e.message}", e)
        }
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        try {
            prefs.edit().clear().apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("clear failed: ${e.message}", e)
        }
    }

    @PluginMethod
    fun setWindowBackground(call: PluginCall) {
        val color = call.getString("color")
        if (color.isNullOrEmpty()) {
            call.reject("missing color")
            return
        }
        try {
            // Parsing here lets a bad string such as "red!" reject the call; "#FF0000" and
            // "#80FF0000" both parse.
            val argb = Color.parseColor(color)
            // The call resolves before this block runs, and any error inside it is ignored.
            activity.runOnUiThread {
                try {
                    bridge.webView?.setBackgroundColor(argb)
                    val root = activity.findViewById<View>(android.R.id.content)
                    root?.setBackgroundColor(argb)
                    activity.window.decorView.setBackgroundColor(argb)
                } catch (_: Throwable) {
                }
            }
            call.resolve()
        } catch (e: Exception) {
            call.reject("setWindowBackground failed: ${e.message}", e)
        }
    }
}
