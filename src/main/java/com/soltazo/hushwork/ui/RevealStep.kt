/*
 * Plays one staggered reveal animation, so each later index starts 70 ms after the one before.
 */
package com.soltazo.hushwork.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Animates [a] to 1 with a 520 ms tween delayed by the step's index; skipped when [reduce] is set. */
internal suspend fun revealStep(reduce: Boolean, a: Animatable<Float, AnimationVector1D>, index: Int) {
    // With reduce set, a keeps its current value instead of reaching 1.
    if (reduce) return
    a.animateTo(1f, tween(520, delayMillis = 60 + index * 70, easing = FastOutSlowInEasing))
}
