/*
 * Builds hint text for two mechanisms from their solved fields, and points to the folder first
 * when the dossier is unread.
 */
package com.soltazo.hushwork.core

object DryRunGuide {
    /**
     * answer is zero-based, so index 0 is shown as wire 1.
     */
    fun wires(m: Threads, readDossier: Boolean): String = if (!readDossier)
        "Count the ${m.threads.size} wires. Open the folder at the top right, then choose Alarm Wires (I)."
    else
        "In Alarm Wires, use the ${m.threads.size}-wire section. Rule ${m.rule} is the first match. " +
            "Swipe across wire ${m.answer + 1} from the top (${Say.silk(m.threads[m.answer].silk)})."

    fun dial(m: WindingKey, readDossier: Boolean): String = when {
        !readDossier ->
            "Open the folder and choose Combination Dial (II). Compare the knob, word and safe details with the rules."
        // When wind is false the dial needs only a tap; otherwise it needs a drag to the target.
        !m.wind -> "Combination Dial rule ${m.rule} matches. Tap the knob once without dragging."
        else -> "Combination Dial rule ${m.rule} matches. Drag around the knob until the ${m.tell.name.lowercase()} lamp and " +
            "${m.target} clicks, then release."
    }
}
