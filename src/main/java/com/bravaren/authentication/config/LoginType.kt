/*
 * Lists the three ways a login can be carried out, kept in Config.loginType.
 */
package com.bravaren.authentication.config

enum class LoginType {
    WebView, Browser, Password
}
