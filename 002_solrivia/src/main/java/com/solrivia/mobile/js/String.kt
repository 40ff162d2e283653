/*
 * Escapes text for a JavaScript template literal; backslashes are replaced first so the added
 * escapes stay single.
 */
package com.solrivia.mobile.js

fun String.escapeForJs(): String = this
	.replace("\\", "\\\\")
	.replace("`", "\\`")
	.replace("\${", "\\\${")

@JvmName("escapeForJsArg")
fun escapeForJs(value: String): String = value.escapeForJs()
