/*
 * Plays short effects through a SoundPool and an ambience loop through one MediaPlayer. Each
 * effect is throttled by its own last-play time and its rate is jittered. bed, onForeground and
 * the ambienceOn setter update state and call refresh. refresh swaps, starts or pauses the loop to
 * match that state.
 */
package com.soltazo.hushwork.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.SystemClock
import kotlin.random.Random

/**
 * SoundPool plays the short SFX; a single looping MediaPlayer plays the ambience bed, only while
 * the app is in the foreground.
 */
class Sound(
    private val context: Context,
) {
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(12)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        ).build()

    private val ids: Map<Sfx, Int> = Sfx.entries.associateWith { pool.load(context, it.res, 1) }
    /**
     * Indexed by ordinal and written only for accepted plays, so dropped calls don't extend the
     * gap.
     */
    private val last = LongArray(Sfx.entries.size)

    var sfxOn: Boolean = true
    var ambienceOn: Boolean = true
        set(v) {
            field = v; refresh()
        }

    fun play(
        s: Sfx,
        rate: Float = 1f,
        volume: Float = 1f,
    ) {
        if (!sfxOn) return
        val now = SystemClock.uptimeMillis()
        if (s.minGapMs > 0 && now - last[s.ordinal] < s.minGapMs) return
        last[s.ordinal] = now
        // Example: jitter 0.08 with a random value of 0.75 gives 1.04, and a requested rate of 1.9
        // then gives 1.976, which is kept within SoundPool's 0.5 to 2 range.
        val jit = 1f + (Random.nextFloat() * 2 - 1) * s.jitter
        val r = (rate * jit).coerceIn(0.5f, 2f)
        val v = (s.volume * volume).coerceIn(0f, 1f)
        ids[s]?.let { pool.play(it, v, v, 1, 0, r) }
    }

    // --- ambience: looping MediaPlayer ---

    private var player: MediaPlayer? = null
    private var playing: Bed? = null
    private var wanted: Bed? = Bed.BENCH
    private var foreground = false

    /** Volume multiplier applied to the bed. */
    private var duck = 1f

    fun bed(b: Bed?) {
        if (wanted == b) return
        wanted = b
        refresh()
    }

    fun duck(v: Float) {
        duck = v
        playing?.let { player?.setVolume(it.volume * duck, it.volume * duck) }
    }

    fun onForeground(v: Boolean) {
        foreground = v
        refresh()
    }

    /** Swaps, starts or pauses the bed to match the wanted state. */
    private fun refresh() {
        // A bed change releases the old player so the block below creates one for the new bed,
        // while duck carries over.
        if (playing != wanted) {
            player?.release()
            player = null
            playing = null
        }
        val w = wanted
        if (ambienceOn && foreground && w != null) {
            // create can return null; then player and playing stay null, nothing plays, and the
            // next refresh tries again.
            val p = player ?: MediaPlayer.create(context, w.res)?.apply {
                isLooping = true; setVolume(w.volume * duck, w.volume * duck)
                player = this; playing = w
            }
            p?.takeIf { !it.isPlaying }?.start()
        } else {
            player?.takeIf { it.isPlaying }?.pause()
        }
    }
}
