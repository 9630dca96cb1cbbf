/*
 * Two drawing and layout helpers for the play screen: one paints a face's casing into a DrawScope
 * from controller state, the other stores a mechanism's root-space bounds by id in a shared map.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.text.TextMeasurer
import com.soltazo.hushwork.core.Mech
import com.soltazo.hushwork.core.Side
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.game.faceCasing
import androidx.compose.ui.unit.Dp
import java.util.HashMap

/** Renders casing details behind the face; the frame is read so the drawing depends on it. */
private fun drawBehindFaceCasing(
    ctl: BoxController,
    face: Side,
    measure: TextMeasurer,
    headingLabelSize: Dp,
    drawScope: DrawScope,
) {
    ctl.frame.value
    // The cell size is one fortieth of the canvas width, so an 800 px canvas gives 20 px cells.
    // The label size is converted from Dp with the scope's density.
    faceCasing(
        d = drawScope,
        side = face,
        facts = ctl.session.facts,
        wall = ctl.wall,
        cell = drawScope.size.width / 40f,
        measure = measure,
        labelSizePx = drawScope.run { headingLabelSize.toPx() },
    )
}

/** Records root-space bounds for mechanisms on the currently active face. */
private fun captureMechBounds(
    mech: Mech?,
    face: Side,
    ctl: BoxController,
    registry: HashMap<String, Rect>,
    coords: LayoutCoordinates,
) {
    // Only the active face writes. A repeated id overwrites its earlier entry, and entries from
    // other faces are left in the map.
    if (mech != null && face == ctl.face) registry[mech.id] = coords.boundsInRoot()
}
