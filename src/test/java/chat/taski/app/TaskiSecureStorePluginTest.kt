/*
 * Calls each TaskiSecureStore method through the bridge as the web app would, and checks both the
 * call's answer and its effect. The cases are values written and removed singly or in batches,
 * everything cleared, a window background colour applied, and bad options rejected with a message.
 * setUp installs the in-memory keystore provider before starting the activity, so the plugin's
 * encrypted storage has a key source in every test.
 */
package chat.taski.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskiSecureStorePluginTest {
    private lateinit var app: MainActivity

    @Before
    fun setUp() {
        installKeyStore()
        app = startApp()
    }

    /**
     * This throws a NullPointerException if getValue did not resolve; an unset key gives null from
     * opt.
     */
    private fun value(key: String): Any? = app.secureStore("getValue", """{"key":"$key"}""").resolved!!.opt("value")

    @Test
    fun setValueStoresAndANullValueRemoves() {
        assertNotNull(app.secureStore("setValue", """{"key":"jwt_token","value":"abc"}""").resolved)
        assertEquals("abc", value("jwt_token"))
        app.secureStore("setValue", """{"key":"jwt_token","value":null}""")
        assertNull(value("jwt_token"))
    }

    @Test
    fun getValueOfAnUnsetKeyResolvesWithNoValue() {
        val call = app.secureStore("getValue", """{"key":"unset"}""")
        assertNull(call.rejected)
        assertNull(call.resolved!!.opt("value"))
    }

    @Test
    fun setBatchWritesRemovesAndSkipsEntriesWithoutKey() {
        app.secureStore("setValue", """{"key":"old","value":"x"}""")
        val call = app.secureStore(
            "setBatch",
            """{"pairs":[{"key":"a","value":"1"},{"key":"b","value":2},{"value":"no key"},{"key":"old","value":null}]}""",
        )
        assertNotNull(call.resolved)
        assertEquals(listOf("1", "2", null), listOf(value("a"), value("b"), value("old")))
    }

    @Test
    fun removeValueDeletesOneKey() {
        app.secureStore("setBatch", """{"pairs":[{"key":"a","value":"1"},{"key":"b","value":"2"}]}""")
        assertNotNull(app.secureStore("removeValue", """{"key":"a"}""").resolved)
        assertEquals(listOf(null, "2"), listOf(value("a"), value("b")))
    }

    @Test
    fun clearDeletesEverything() {
        app.secureStore("setBatch", """{"pairs":[{"key":"a","value":"1"},{"key":"b","value":"2"}]}""")
        assertNotNull(app.secureStore("clear").resolved)
        assertEquals(listOf(null, null), listOf(value("a"), value("b")))
    }

    @Test
    fun setWindowBackgroundColoursWebViewContentAndWindow() {
        assertNotNull(app.secureStore("setWindowBackground", """{"color":"#112233"}""").resolved)
        val colour = Color.parseColor("#112233")
        assertEquals(colour, shadowOf(app.bridge.webView).backgroundColor)
        assertEquals(colour, (app.findViewById<View>(android.R.id.content)!!.background as ColorDrawable).color)
        // One colour reaches the web view, the content view and the window's decor view.
        assertEquals(colour, (app.window.decorView.background as ColorDrawable).color)
    }

    @Test
    fun badOptionsAreRejected() {
        assertEquals("missing key", app.secureStore("setValue", """{"value":"x"}""").rejected)
        assertEquals("missing key", app.secureStore("getValue").rejected)
        // An empty key is rejected just like an absent one.
        assertEquals("missing key", app.secureStore("removeValue", """{"key":""}""").rejected)
        assertEquals("missing pairs", app.secureStore("setBatch").rejected)
        assertEquals("missing color", app.secureStore("setWindowBackground").rejected)

        val batch = app.secureStore("setBatch", """{"pairs":[{"key":"a","value":"1"},5]}""")
        assertNotNull(batch.rejected)
        // A batch with a non-object entry is rejected, and its valid first pair is not written
        // either.
        assertNull(value("a"))

        val colour = app.secureStore("setWindowBackground", """{"color":"not a colour"}""")
        assertNotNull(colour.rejected)
        // A colour that cannot be parsed leaves the web view background at 0, where it started.
        assertEquals(0, shadowOf(app.bridge.webView).backgroundColor)
    }
}
