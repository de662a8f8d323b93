// Stand-in for the Capacitor runtime: names a plugin for the web app's calls.
package com.getcapacitor.annotation

@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
