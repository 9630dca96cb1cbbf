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
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("TAP TO START")).fetchSemanticsNodes().isNotEmpty() }
    }
}
