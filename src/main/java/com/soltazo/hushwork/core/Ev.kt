/*
 * Sealed set of event values that listeners receive. A when over Ev can be exhaustive because
 * every case is declared here, each carrying only its own payload.
 */
package com.soltazo.hushwork.core

sealed interface Ev {
    data class Note(val m: Mech, val tine: Tine) : Ev
    data class Struck(val m: Mech, val why: Why, val strikes: Int) : Ev
    data class Hushed(val m: Mech) : Ev
    data class Second(val left: Int) : Ev
    data class CuckooOpen(val m: Mech) : Ev
    data class Moved(val m: Mech) : Ev
    data class Pulled(val m: Mech) : Ev

    /**
     * Won carries no data, so one shared instance serves every win.
     */
    data object Won : Ev
    data class Lost(val cause: Cause) : Ev

    data class Warn(val m: Mech) : Ev

    data class Knock(val m: Mech, val long: Boolean) : Ev
}
