/*
 * Holds the static text of the reference dossier that the players away from the safe read aloud.
 * It is one ordered list of pages, built once when the object is first used. Each page has an id,
 * a tag, a title, a subtitle and a body made of blocks: paragraphs, titled rule lists, tables,
 * notes and the shared chart objects GlyphColumns, TrayCharts and KnockChart. Nothing here
 * computes or checks a rule; it only stores the wording. The one derived block is the tumbler word
 * table, which is built from Words.list.
 */
package com.soltazo.hushwork.core

/**
 * The dossier: reference pages read by the players who are not at the safe.
 */
object Almanac {

    /**
     * A compile-time constant, so Kotlin copies its value into every use site, and code that uses
     * it must be recompiled to see a new value.
     */
    const val EDITION = "File 01"

    val pages: List<Page> = listOf(

        Page(
            id = "reading", tag = "", title = "Read This First",
            subtitle = "How the job works, and what to ask the safecracker.",
            body = listOf(
                Para(
                    "One of you is at the safe. Everyone else reads this dossier and must not " +
                        "look at the safe's screen. Talk out loud, in the same room or on a call.",
                ),
                Para(
                    "The safe has four sides. The safecracker turns it by swiping, and leans in " +
                        "to a panel by tapping it. Each panel holds one lock. Open every lock before " +
                        "the guards come back.",
                ),
                Rules(
                    title = "Ask for these when a rule needs them",
                    list = listOf(
                        "SERIAL: on the maker's plate on the BACK of the safe, three letters and three digits (for example KRA-406). The plate never uses the letters I or O. The vowels are A, E and U.",
                        "BOLTS: brass bolt heads on the LEFT and RIGHT sides. Count each side separately; some rules need the total.",
                        "SEALS: round inspection seals on the side panels, each with a mark: Rose, Moon, Anchor, Crown or Bell. A seal is RED when it is stamped and glowing, PLAIN when it is dark.",
                        "FEET: the safe stands on paws, balls or brackets.",
                    ),
                ),
                Rules(
                    title = "Alarms",
                    list = listOf(
                        "A wrong move trips an alarm. One of three lamps at the top lights red.",
                        "After each alarm the guards hurry: the patrol clock runs a quarter faster.",
                        "The third alarm, or the patrol clock running out, and you're busted.",
                    ),
                ),
                Note("Wires are counted from the top. Everything else is counted from the left, unless this page says otherwise."),
            ),
        ),

        Page(
            id = "threads", tag = "I", title = "Alarm Wires",
            subtitle = "Wires stretched between two terminals. Cut exactly one.",
            body = listOf(
                Para(
                    "The first wire is the highest. A wire may have a paper tag clipped to it. " +
                        "The colours are red, yellow, blue, white, black and green.",
                ),
                Para(
                    "Find the section for the number of wires and read its lines in order. " +
                        "Do the FIRST line that fits, and nothing else.",
                ),
                Rules(
                    title = "Three wires",
                    list = listOf(
                        "If no wire is red, cut the second wire.",
                        "Otherwise, if the last wire has a tag, cut the last wire.",
                        "Otherwise, if two or more wires are yellow, cut the first yellow wire.",
                        "Otherwise, cut the first wire.",
                    ),
                ),
                Rules(
                    title = "Four wires",
                    list = listOf(
                        "If exactly one wire is white and the serial's last digit is even, cut the white wire.",
                        "Otherwise, if more than one wire has a tag, cut the last wire with a tag.",
                        "Otherwise, if the first wire is black, cut the fourth wire.",
                        "Otherwise, if no wire is blue, cut the first wire.",
                        "Otherwise, cut the third wire.",
                    ),
                ),
                Rules(
                    title = "Five wires",
                    list = listOf(
                        "If the safe has a red Moon seal and at least one wire is green, cut the last green wire.",
                        "Otherwise, if no wire has a tag, cut the third wire.",
                        "Otherwise, if the first and last wires are the same colour, cut the second wire.",
                        "Otherwise, if there are more red wires than blue wires, cut the first wire.",
                        "Otherwise, cut the fourth wire.",
                    ),
                ),
                Rules(
                    title = "Six wires",
                    list = listOf(
                        "If the serial contains a vowel and no wire is black, cut the fourth wire.",
                        "Otherwise, if exactly one wire has a tag, cut that wire.",
                        "Otherwise, if more than two wires are yellow, cut the last yellow wire.",
                        "Otherwise, if the safe has more than two bolts in total, cut the sixth wire.",
                        "Otherwise, cut the fifth wire.",
                    ),
                ),
            ),
        ),

        Page(
            id = "key", tag = "II", title = "Combination Dial",
            subtitle = "A dial with a knob in the middle. Tap it once, or spin it.",
            body = listOf(
                Para(
                    "The knob is shaped like a heart, a clover, a crescent or a star, and it is " +
                        "brass, steel, red or blue. A word is printed across the dial.",
                ),
                Rules(
                    title = "Tap or spin? Do the first line that fits",
                    list = listOf(
                        "If the knob is a crescent and the word is REST, tap it.",
                        "If the safe has two or more bolts in total and the word is WIND, tap it.",
                        "If the knob is red, spin it.",
                        "If there is a red Crown seal and the knob is a clover, tap it.",
                        "If the word is HOLD, spin it.",
                        "If the safe stands on paws, tap it.",
                        "Otherwise, spin it.",
                    ),
                ),
                Para(
                    "A tap is a single quick touch. To spin, the safecracker drags around the " +
                        "dial and it clicks once per notch. As soon as it moves, the small lamp above " +
                        "the dial lights a colour.",
                ),
                Table(
                    head = listOf("Lamp shows", "Let go after exactly"),
                    rows = listOf(
                        listOf("Amber", "3 clicks"),
                        listOf("Rose", "5 clicks"),
                        listOf("Teal", "4 clicks"),
                        listOf("White", "one click more than the safe has bolts in total"),
                    ),
                ),
                Note("Letting go on the wrong count trips an alarm, and the dial springs back to zero."),
            ),
        ),

        Page(
            id = "barrel", tag = "III", title = "Symbol Keypad",
            subtitle = "Four keys, each stamped with a strange symbol. Press them in order.",
            body = listOf(
                Para(
                    "Exactly one column below contains three of the four symbols. Press those " +
                        "three in the order they appear in that column, top to bottom. Then press the " +
                        "fourth key, the one that is not in the column.",
                ),
                Note("A key pressed out of order trips an alarm and pops back up. Keys already pressed stay down."),
                GlyphColumns,
            ),
        ),

        Page(
            id = "comb", tag = "IV", title = "Sequence Panel",
            subtitle = "Four lit buttons. The panel flashes; you answer in code.",
            body = listOf(
                Para(
                    "The panel flashes its buttons in a short pattern, pauses and repeats. Each " +
                        "button has a colour and a shape: Pink is a circle, Yellow a triangle, Green a " +
                        "square, Blue a diamond.",
                ),
                Para(
                    "For every flash, the safecracker presses the button the table gives, in the " +
                        "same order. Each time they get it right, the pattern grows by one flash. The " +
                        "lock opens after the last pattern.",
                ),
                Note("The table depends on how many alarms have gone off. After an alarm, use the new column."),
                Table(
                    head = listOf("Serial has a vowel", "Panel flashes", "No alarms", "One alarm", "Two alarms"),
                    rows = listOf(
                        listOf("Yes", "Pink", "Blue", "Green", "Yellow"),
                        listOf("Yes", "Yellow", "Pink", "Blue", "Green"),
                        listOf("Yes", "Green", "Yellow", "Pink", "Blue"),
                        listOf("Yes", "Blue", "Green", "Yellow", "Pink"),
                        listOf("No", "Pink", "Green", "Blue", "Yellow"),
                        listOf("No", "Yellow", "Pink", "Green", "Blue"),
                        listOf("No", "Green", "Blue", "Yellow", "Pink"),
                        listOf("No", "Blue", "Yellow", "Pink", "Green"),
                    ),
                ),
            ),
        ),

        Page(
            id = "wheels", tag = "V", title = "Password Tumblers",
            subtitle = "Five tumblers, six letters each. One word fits.",
            body = listOf(
                Para(
                    "Exactly one word below can be spelled with the tumblers. Ask for the six " +
                        "letters on one tumbler at a time and cross words out. When the safecracker has " +
                        "rolled the tumblers to that word, they pull the handle. A wrong word trips an alarm.",
                ),
                Table(head = listOf("", "", "", "", "", ""), rows = Words.list.chunked(6)),
            ),
        ),

        Page(
            id = "maze", tag = "VI", title = "Laser Grid",
            subtitle = "A little drone has to cross a floor of lasers only you can see.",
            body = listOf(
                Para(
                    "The grid is six by six. Two red sensors are set into it. Find the plan below " +
                        "with a sensor in the same square; either one is enough. The safecracker sees the " +
                        "drone and the exit hatch, but not the lasers.",
                ),
                Para(
                    "Guide the drone one square at a time. The safecracker swipes to move it. " +
                        "Flying into a laser trips an alarm. The edge of the grid is safe.",
                ),
                Note("Squares are counted from the top left: columns 1 to 6 left to right, rows 1 to 6 top to bottom."),
                TrayCharts,
            ),
        ),

        Page(
            id = "knock", tag = "VII", title = "Wiretap",
            subtitle = "A lamp blinks a code from the guards' line, over and over.",
            body = listOf(
                Para(
                    "Each blink is short or long. After the code there is a long pause, then it " +
                        "repeats. Find the code below and have the safecracker tune the dial to that " +
                        "channel, then press TUNE.",
                ),
                KnockChart,
            ),
        ),

        Page(
            id = "spring", tag = "", title = "Camera Jammer",
            subtitle = "A camera that slowly wakes up.",
            body = listOf(
                Para(
                    "The jammer does not need this dossier. Its needle climbs slowly as the camera " +
                        "wakes. While the safecracker holds the JAM button, it drops fast. If it reaches " +
                        "the red, the camera sees you: an alarm, and it starts over.",
                ),
                Note("It keeps climbing while the safecracker is busy elsewhere. A red tab at the edge of their screen shows which side it is on when it gets high."),
            ),
        ),

        Page(
            id = "cuckoo", tag = "", title = "The Desk Phone",
            subtitle = "Now and then the phone on the desk rings.",
            body = listOf(
                Para(
                    "Its little window shows a caller card: a sun, a moon, a star or a comet. " +
                        "There are two line buttons, LEFT and RIGHT. Pick up the right line before it " +
                        "rings out, which trips an alarm. The wrong line also trips one.",
                ),
                Rules(
                    title = "Which line",
                    list = listOf(
                        "SUN: pick up LEFT, unless the safe has a red Rose seal; then RIGHT.",
                        "MOON: pick up the side with more bolts. If both sides have the same number, RIGHT.",
                        "STAR: if the serial's last digit is odd, RIGHT; otherwise LEFT.",
                        "COMET: if any seal on the safe is plain, LEFT; otherwise RIGHT.",
                    ),
                ),
            ),
        ),
    )
}
