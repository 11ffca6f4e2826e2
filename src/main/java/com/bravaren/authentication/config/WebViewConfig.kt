/*
 * Holds WebView settings, and its default keeps JavaScript off until a builder sets another.
 */
package com.bravaren.authentication.config

data class WebViewConfig(
    val javaScriptEnabled: Boolean
)

val defaultWebViewConfig: WebViewConfig = WebViewConfig(javaScriptEnabled = false)
