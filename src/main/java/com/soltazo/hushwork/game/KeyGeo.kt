package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset

/**
 * Where a key sits: center [c] and radius [r].
 */
class KeyGeo(val c: Offset, val r: Float)
