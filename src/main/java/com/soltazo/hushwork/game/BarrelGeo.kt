/*
 * Holds one plate rectangle and a list of pin rectangles as read-only Compose geometry.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Rect

internal class BarrelGeo(
    val plate: Rect,
    val pins: List<Rect>,
)
