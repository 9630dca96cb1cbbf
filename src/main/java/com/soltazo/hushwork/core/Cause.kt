package com.soltazo.hushwork.core

/** Where the shift came apart: whether Midnight was reached, and which mechanism struck and why. */
data class Cause(val midnight: Boolean, val by: Kind?, val why: Why?)
