/*
 * The start: boots HushworkApp and MainActivity under Robolectric, lets the splash and the save
 * load, prints the title screen's text and saves its picture as target/title.png.
 * Run: mvn -B test -Dtest=Start (see README).
 */
package com.soltazo.hushwork

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.mainClock.autoAdvance = false
        rule.waitUntil(30_000) {
            rule.mainClock.advanceTimeBy(100)
            rule.onAllNodes(hasText("TAP TO START")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.mainClock.advanceTimeBy(2000)
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("TITLE: $it") }
        val root = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(android.graphics.Canvas(shot)) }
        File("target/title.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
