/*
 * Time credited per visible report and total visible time needed, in milliseconds.
 */
package com.solrivia.mobile.nativeads

const val VISIBILITY_CHECKING_TIME = 250L
const val VISIBLE_TIME_MILLISECONDS = 1000L
