/*
 * Maps each Haptic kind to platform view feedback constants, behind a global enabled flag that
 * AppGraph sets from saved settings. TICK and CLICK share one throttle timestamp. STRIKE and BIG
 * post a second, delayed pulse on the same view.
 */
package com.soltazo.hushwork.audio

import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View

object Haptics {
    var enabled: Boolean = true
    /**
     * Shared by TICK and CLICK, so a CLICK within 45 ms of a TICK is dropped too. It uses uptime,
     * which wall-clock changes do not affect.
     */
    private var lastTick = 0L

    fun perform(view: View, kind: Haptic) {
        if (!enabled) return
        // Rapid ticks and clicks are coalesced to at most one per 45 ms.
        if (kind == Haptic.TICK || kind == Haptic.CLICK) {
            val now = SystemClock.uptimeMillis()
            if (now - lastTick < 45) return
            lastTick = now
        }
        when (kind) {
            Haptic.TICK -> view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            Haptic.CLICK -> view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            Haptic.TAP -> view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // CONFIRM and REJECT need API 30, so older devices fall back to KEYBOARD_TAP and
            // LONG_PRESS.
            Haptic.HUSH -> view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP,
            )
            Haptic.STRIKE -> {
                view.performHapticFeedback(
                    if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS,
                )
                // second pulse 140 ms later
                view.postDelayed({
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                }, 140)
            }
            Haptic.BIG -> {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // follow-up tick 160 ms later
                view.postDelayed({ view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }, 160)
            }
        }
    }
}
