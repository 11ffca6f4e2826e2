package com.bravaren.authentication.config

/**
 * Stored globally by ConfigBuilder.webViewConfig(), replacing defaultWebViewConfig.
 */
data class WebViewConfig(
    val javaScriptEnabled: Boolean
)
