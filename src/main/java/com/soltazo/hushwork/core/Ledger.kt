/*
 * Lists the fixed campaign of commissions across four chapters and builds random workshop
 * loadouts. Every campaign entry goes through the local helper c, which derives its id and seed
 * from how many entries precede it, so inserting or moving one shifts the ids and seeds of all
 * that follow. Chapter numbers are 0-based indexes into chapters.
 */
package com.soltazo.hushwork.core

import com.soltazo.hushwork.core.Kind.*

/**
 * The commission book: chapters and their jobs.
 */
object Ledger {
    val chapters = listOf("Small Time", "The Casino", "The Museum", "The Mint")

    private val K = Kind.entries

    // The first entry gets id "c1" and seed 1213551432, and each later one adds 1 to the id and
    // 104729 to the seed; lesson entries pass 99 rather than 3 as the fifth BoxSpec argument.
    val all: List<Commission> = buildList {
        // Adds one commission; its id and seed follow its place in the list.
        fun c(ch: Int, name: String, note: String, kinds: List<Kind>, sec: Int,
              spring: Boolean = false, cuckoo: Boolean = false,
              lesson: Boolean = false, timed: Boolean = true) =
            add(Commission("c${size + 1}", ch, name, note,
                BoxSpec(kinds, sec, spring, cuckoo, if (lesson) 99 else 3, timed, lesson),
                seed = size * 104729L + 1213551432L, lesson = lesson))

        // ── Chapter 1: Small Time ──
        c(0, "Dry Run", "A practice safe in the hideout. No guards, no alarms. Learn to turn it and lean in.",
            listOf(THREADS, KEY), 600, timed = false, lesson = true)
        c(0, "The Pawnshop", "Wires and a dial. The guard walks past every five minutes.",
            listOf(THREADS, KEY), 300)
        c(0, "Jeweller's Back Room", "A keypad of odd symbols. Describe them well.",
            listOf(BARREL, THREADS), 300)
        c(0, "Night Deposit", "A sequence panel. It flashes; you answer in code.",
            listOf(COMB, KEY), 300)
        c(0, "The Bookie", "Three panels at once.",
            listOf(THREADS, BARREL, COMB), 300)
        c(0, "Corner Bank", "There's a camera. Keep it jammed.",
            listOf(KEY, THREADS, BARREL), 300, spring = true)

        // ── Chapter 2: The Casino ──
        c(1, "Coat Check", "Password tumblers. One word fits.",
            listOf(WHEELS, THREADS, KEY), 300)
        c(1, "Counting Room", "A laser grid you can't see. Find the sensors first.",
            listOf(MAZE, BARREL, COMB), 300)
        c(1, "High Roller Suite", "The desk phone rings. Say the right thing.",
            listOf(WHEELS, MAZE, THREADS), 300, cuckoo = true)
        c(1, "The Cage", "Four panels and a camera.",
            listOf(THREADS, KEY, BARREL, WHEELS), 300, spring = true)
        c(1, "Penthouse", "Four panels, shorter patrol.",
            listOf(COMB, MAZE, WHEELS, KEY), 240)
        c(1, "Casino Vault", "Five panels, the phone and the camera.",
            listOf(BARREL, COMB, MAZE, THREADS, WHEELS), 330, spring = true, cuckoo = true)

        // ── Chapter 3: The Museum ──
        c(2, "Gift Shop", "A wiretap blinks a code. Count the long pulses.",
            listOf(KNOCK, THREADS, KEY), 270)
        c(2, "The Egyptian Wing", "Quick hands.",
            listOf(KNOCK, BARREL, WHEELS, MAZE), 270, cuckoo = true)
        c(2, "Gallery Nine", "Five panels, lean patrol.",
            listOf(THREADS, COMB, KNOCK, WHEELS, KEY), 300, spring = true)
        c(2, "Curator's Office", "Everything you know.",
            listOf(BARREL, COMB, MAZE, KNOCK, WHEELS, KEY), 360, cuckoo = true)
        c(2, "The Crown Jewels", "Six panels, phone and camera.",
            listOf(THREADS, BARREL, COMB, MAZE, KNOCK, WHEELS), 360, spring = true, cuckoo = true)

        // ── Chapter 4: The Mint ──
        c(3, "Loading Dock", "Six under a tight patrol.",
            listOf(KEY, BARREL, COMB, MAZE, KNOCK, WHEELS), 300, spring = true)
        c(3, "Engraving Room", "Seven panels.",
            listOf(THREADS, KEY, BARREL, COMB, MAZE, KNOCK, WHEELS), 420, cuckoo = true)
        c(3, "The Presses", "Seven, with the camera.",
            listOf(THREADS, KEY, BARREL, COMB, MAZE, KNOCK, WHEELS), 390, spring = true)
        // As the twenty-first entry this gets id "c21" and seed 1213551432 + 20 × 104729 =
        // 1215646012.
        c(3, "The Big One", "Seven panels, phone, camera, almost no time.",
            listOf(THREADS, KEY, BARREL, COMB, MAZE, KNOCK, WHEELS), 360, spring = true, cuckoo = true)
    }

    /** Builds a random loadout for the workshop. */
    fun workshop(count: Int, seconds: Int, spring: Boolean, cuckoo: Boolean, practice: Boolean, seed: Long): BoxSpec {
        val r = Rng(seed xor 0x5eed)
        // Only kinds whose needy flag is false can be drawn.
        val pick = K.filter { !it.needy }
        // Kinds stay distinct while count fits in pick, and any extras are drawn with repeats: if
        // pick held 7 kinds and count were 9, the box gets all 7 shuffled plus 2 repeated draws. A
        // negative count makes take throw.
        val kinds = r.shuffled(pick).take(count.coerceAtMost(pick.size)) +
            List((count - pick.size).coerceAtLeast(0)) { r.pick(pick) }
        // Practice passes 99 as the fifth argument and turns the timer off; otherwise it passes 3
        // and stays timed.
        return BoxSpec(kinds, seconds, spring, cuckoo, if (practice) 99 else 3, !practice)
    }
}
