package chat.taski.app

import android.os.Bundle

import com.getcapacitor.BridgeActivity

/** The app's start: the Capacitor bridge activity, with the app's own plugin registered. */
class MainActivity : BridgeActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Plugins must be registered before the bridge starts in super.onCreate.
    registerPlugin(TaskiSecureStorePlugin::class.java)
    super.onCreate(savedInstanceState)
  }
}
