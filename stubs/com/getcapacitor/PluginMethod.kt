// Stand-in for the Capacitor runtime: marks a plugin method that the web app may call.
package com.getcapacitor

@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
