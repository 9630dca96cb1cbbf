package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Knock-mechanism geometry: the radio body, lamp position, strip and pin. */
internal class KnockGeo(
    val radio: Rect, val lamp: Offset, val strip: Rect, val pin: Rect,
)
