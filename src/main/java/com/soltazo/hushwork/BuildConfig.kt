/*
 * The build flags that QaHook reads. The Maven build makes no BuildConfig, so this is the debug one.
 */
package com.soltazo.hushwork

object BuildConfig {
    const val DEBUG = true
}
