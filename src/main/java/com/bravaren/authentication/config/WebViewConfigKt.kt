@file:JvmName("WebViewConfigKt")

package com.bravaren.authentication.config

/**
 * Initial webViewConfig, so JavaScript stays off until another WebViewConfig is supplied.
 */
val defaultWebViewConfig: WebViewConfig = WebViewConfig(javaScriptEnabled = false)
