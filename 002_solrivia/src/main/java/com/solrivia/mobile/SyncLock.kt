package com.solrivia.mobile

/** A reentrant lock: [withLock] runs the block while holding this object's monitor. */
class SyncLock {
    fun <T> withLock(block: () -> T): T = synchronized(this) { block() }
}
