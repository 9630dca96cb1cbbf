/*
 * Lists each sound effect with the tuning Sound.play reads: a base volume, a minimum gap that
 * drops repeats arriving too soon, and a pitch jitter range. Defaults are full volume, no gap and
 * 0.08 jitter.
 */
package com.soltazo.hushwork.audio

import com.soltazo.hushwork.R

/** Sound effects. */
enum class Sfx(
    val res: Int,
    val volume: Float = 1f,
    /** Minimum gap between two plays of this sound. */
    val minGapMs: Long = 0,
    /** ± pitch jitter applied to each play. */
    val jitter: Float = 0.08f,
) {
    /**
     * Example: a TAP requested 30 ms after the last accepted TAP is skipped, while one at 40 ms
     * plays, at 0.92 to 1.08 times the requested rate.
     */
    TAP(R.raw.tap, 0.32f, minGapMs = 40),
    DETENT(R.raw.detent, 0.55f, minGapMs = 35),
    RATCHET(R.raw.ratchet, 0.7f, minGapMs = 30),
    SNIP(R.raw.snip, 1f, minGapMs = 120),
    PIN(R.raw.pin, 0.7f, minGapMs = 60),
    /**
     * A jitter of 0 plays at exactly the requested rate, before clamping.
     */
    NOTE(R.raw.note, 0.75f, jitter = 0f),

    STRIKE(R.raw.strike, 0.95f, minGapMs = 300, jitter = 0f),
    MIDNIGHT(R.raw.midnight, 1f, jitter = 0f),
    BURST(R.raw.burst, 0.9f, jitter = .05f),
    SCATTER(R.raw.scatter, 0.9f, jitter = .05f),

    HUSHED(R.raw.hushed, 1f, minGapMs = 80),
    OPEN(R.raw.open, 0.8f, jitter = 0f),
    SEAL(R.raw.seal, 1f, jitter = .03f),

    GLINT(R.raw.glint, 0.55f, minGapMs = 120, jitter = 0f),
    DOOR(R.raw.door, 0.75f, minGapMs = 300),
    CHAIN(R.raw.chain, 0.8f, minGapMs = 150),
    KNOCK(R.raw.knock, 0.8f, minGapMs = 60, jitter = .04f),
    KNOCK_LONG(R.raw.knock_long, 0.85f, minGapMs = 60, jitter = .04f),

    ROLL(R.raw.roll, 0.6f, minGapMs = 60),
    LEVER(R.raw.lever, 0.75f, minGapMs = 150),
    TURN(R.raw.turn, 0.45f, minGapMs = 120),
    PAGE(R.raw.page, 0.6f, minGapMs = 90),

    WARN(R.raw.warn, 0.55f, minGapMs = 900),
}
