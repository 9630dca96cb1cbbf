/*
 * Checks under Robolectric that the ambience bed plays only while the activity is resumed and
 * stops when ambience is switched off, and that effects and haptics follow their settings. The
 * shadow media player's create listener captures the bed, the scenario walks the activity between
 * CREATED and RESUMED, and the app graph's store is updated to turn the settings off. The private
 * sound pool is read by reflection so its shadow can report which effect resources were played.
 */
package com.soltazo.hushwork.audio

import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soltazo.hushwork.HushworkApp
import com.soltazo.hushwork.MainActivity
import com.soltazo.hushwork.createStartupProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Idles the main looper 100 ms at a time before each check, so posted work and player state
     * changes run; waitUntil fails the test after 30 seconds.
     */
    private fun settle(until: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); until() }

    @Test fun bedPlaysOnlyInFrontWithAmbienceOnAndEffectsFollowTheirSetting() {
        var bed: MediaPlayer? = null
        // Gives every media source a 60-second length and no preparation delay, so the shadow
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Keeps the last created player; the later checks can use !! because the first settle
        // waits until it exists and plays.
        ShadowMediaPlayer.setCreateListener { p, _ -> bed = p }
        createStartupProvider()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            val graph = ApplicationProvider.getApplicationContext<HushworkApp>().graph
            settle { bed?.isPlaying == true }
            // CREATED takes the activity through pause and stop, so the bed must stop, and RESUMED
            // must start it again.
            sc.moveToState(Lifecycle.State.CREATED)
            settle { !bed!!.isPlaying }
            sc.moveToState(Lifecycle.State.RESUMED)
            settle { bed!!.isPlaying }

            val pool = Sound::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(graph.sound) as SoundPool
            graph.sound.play(Sfx.TAP)
            assertTrue(shadowOf(pool).wasResourcePlayed(Sfx.TAP.res))
            // Clearing the record makes the LEVER assertion see only plays made after the settings
            // change.
            shadowOf(pool).clearPlayed()
            runBlocking { graph.store.update { it.copy(settings = it.settings.copy(ambience = false, sfx = false, haptics = false)) } }
            // Waiting for both the stopped bed and Haptics.enabled to read false shows the store
            // change has reached the audio and haptics code before LEVER plays.
            settle { !bed!!.isPlaying && !Haptics.enabled }
            graph.sound.play(Sfx.LEVER)
            assertFalse(shadowOf(pool).wasResourcePlayed(Sfx.LEVER.res))
        }
    }
}
