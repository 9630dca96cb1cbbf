/*
 * Launches MainActivity and polls for up to 30 s, stepping the test clock 100 ms per poll, until
 * "TAP TO START" appears.
 */
package com.soltazo.hushwork

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launchShowsTitle() {
        // The title art animates every frame, so the test clock steps by hand.
        rule.mainClock.autoAdvance = false
        rule.waitUntil(30_000) {
            rule.mainClock.advanceTimeBy(100)
            rule.onAllNodes(hasText("TAP TO START")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
