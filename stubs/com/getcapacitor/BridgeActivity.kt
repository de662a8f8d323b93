// Stand-in for the Capacitor runtime: the activity that hosts the web view and starts the bridge.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

open class BridgeActivity : Activity() {
    private val initialPlugins = mutableListOf<Class<out Plugin>>()

    lateinit var bridge: Bridge
        private set

    /** Registers one of the app's own plugins; call it before super.onCreate. */
    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins.add(plugin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        bridge = Bridge(this, webView, initialPlugins)
    }
}
