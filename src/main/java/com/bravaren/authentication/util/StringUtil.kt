/*
 * Declares a shared top-level compile-time constant for other code to reference.
 */
package com.bravaren.authentication.util

const val emptyString = ""
