// Stand-in for the Capacitor runtime: the base class of a plugin that the bridge loads.
package com.getcapacitor

import android.app.Activity
import android.content.Context

open class Plugin {
    lateinit var bridge: Bridge
        internal set

    val activity: Activity get() = bridge.activity

    val context: Context get() = bridge.activity
}
