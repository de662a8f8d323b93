// Stand-in for the Capacitor runtime: the bridge between the web view and the loaded plugins.
package com.getcapacitor

import android.app.Activity
import android.webkit.WebView
import com.getcapacitor.annotation.CapacitorPlugin

class Bridge(val activity: Activity, val webView: WebView?, pluginClasses: List<Class<out Plugin>>) {
    private val plugins: Map<String, Plugin> = pluginClasses.associate { pluginClass ->
        val name = pluginClass.getAnnotation(CapacitorPlugin::class.java)?.name ?: pluginClass.simpleName
        name to pluginClass.getDeclaredConstructor().newInstance().also { it.bridge = this }
    }

    fun getPlugin(name: String): Plugin? = plugins[name]

    /** The web app's side of a call: runs [methodName] of plugin [pluginName] with [options]. */
    fun callPluginMethod(pluginName: String, methodName: String, options: JSObject): PluginCall {
        val plugin = plugins[pluginName] ?: throw IllegalArgumentException("plugin $pluginName is not loaded")
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: throw IllegalArgumentException("$pluginName has no plugin method $methodName")
        return PluginCall(options).also { method.invoke(plugin, it) }
    }
}
