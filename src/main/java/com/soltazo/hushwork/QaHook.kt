/*
 * Keeps only the latest value. take returns it once and clears it, so a second take returns null.
 */
package com.soltazo.hushwork

/**
 * Holds a pending "qa" intent extra until it is taken. Debug-only: the setter is a no-op in
 * release builds.
 */
object QaHook {
    @Volatile
    private var pending: String? = null

    fun set(v: String?) {
        if (BuildConfig.DEBUG) pending = v
    }

    fun take(): String? = pending.also { pending = null }
}
