/*
 * A static process call accepts any URL, including null, and does nothing.
 */
package com.solrivia.mobile

class SilentURLProcessor {
    companion object {
        fun process(url: String?) {
            // noop
        }
    }
}
