/*
 * Common state of every workbench mechanism: placement, id, hushed flag and last strike reason,
 * all writable only inside the module, with subclasses reporting results through the strike and
 * hush helpers.
 */
package com.soltazo.hushwork.core

/**
 * A mechanism installed on the workbench. Reports what an input did as [Out].
 */
sealed class Mech(val kind: Kind) {
    var side: Side = Side.FRONT
        internal set
    var slot: Int = -1
        internal set
    var id: Int = 0
        internal set
    var hushed: Boolean = false
        internal set
    /** Reason given with the last strike this mech reported. */
    var lastWhy: Why? = null
        internal set
    internal open fun tick(dt: Long, s: Session) {}
    protected fun strike(w: Why): Out { lastWhy = w; return Out.STRIKE }
    protected fun hush(): Out { hushed = true; return Out.HUSHED }
}
