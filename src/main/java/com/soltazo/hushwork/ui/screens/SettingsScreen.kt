/*
 * Draws the settings screen from the `save` passed in and sends every edit back through `update`
 * as a function from the old SaveData to a new one. The screen keeps no copy of the settings, so a
 * switch only moves once the caller applies the change and recomposes with a new `save`. The only
 * local state is the reset confirmation flag, which opens a dialog that replaces the whole save
 * while carrying the settings over. Link rows share one URL opener that ignores any failure to
 * start an activity, and a private Toggle helper draws each switch with an optional caption.
 */
package com.soltazo.hushwork.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.design.SoltazoCommunityLinks
import com.soltazo.design.SoltazoLegalLinks
import com.soltazo.design.SoltazoSettingsRow
import com.soltazo.design.SoltazoSettingsSection
import com.soltazo.design.SoltazoSwitch
import com.soltazo.design.SoltazoTheme
import com.soltazo.hushwork.data.SaveData
import com.soltazo.hushwork.data.Settings
import com.soltazo.hushwork.ui.Display
import com.soltazo.hushwork.ui.DossierCard
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.theme.Hush
import com.soltazo.hushwork.ui.theme.hushAppearance

@Composable
fun SettingsScreen(
    save: SaveData,
    update: ((SaveData) -> SaveData) -> Unit,
    onBack: () -> Unit,
    onLesson: () -> Unit,
) {
    // Plain `remember` keeps this only across recompositions, not across a configuration change.
    // It is set by the Records row and cleared by either dialog button or by dismissing the
    // dialog.
    var confirmReset by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on the context, so the same lambda is reused until the context changes. The trailing
    // `Unit` gives it the type (String) -> Unit instead of returning the Result from runCatching.
    val openUrl = remember(context) {
        { url: String ->
            runCatching {
                // Any exception thrown here, such as when no app can handle the URL, is caught by
                // runCatching, so the tap simply does nothing.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            Unit
        }
    }

    // Applies a change to the settings only, leaving the rest of the save as it is.
    fun set(transform: (Settings) -> Settings) = update { it.copy(settings = transform(it.settings)) }

    // The status bar and navigation bar paddings keep the header and the card clear of the system
    // bars, while the night background still fills behind them.
    Column(
        Modifier
            .fillMaxSize()
            .background(Hush.night)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TagButton(Glyph.BACK, "Back", onBack)
            Display(
                "Settings",
                Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.displaySmall,
                textAlign = TextAlign.Start,
            )
        }

        // `weight(1f)` gives the card all the height left under the header row. The scrolling
        // column inside relies on this bounded height.
        DossierCard(Modifier.weight(1f).padding(horizontal = 14.dp).padding(bottom = 12.dp)) {
            // The shared settings components inside draw with the appearance from
            // hushAppearance(), not with the surrounding MaterialTheme alone.
            SoltazoTheme(hushAppearance()) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    SoltazoSettingsSection("Sound") {
                        // Each switch reads its value from `save.settings` and writes through
                        // `set`, which copies only one field. For example, turning Ambience off
                        // produces a copy of the settings with ambience = false, and every other
                        // setting and the rest of the save stay as they were.
                        Toggle("Ambience", save.settings.ambience, "The city at night and the office clock.") { v ->
                            set { it.copy(ambience = v) }
                        }
                        Toggle("Sound effects", save.settings.sfx) { v -> set { it.copy(sfx = v) } }
                        Toggle("Haptics", save.settings.haptics) { v -> set { it.copy(haptics = v) } }
                    }

                    SoltazoSettingsSection("Play") {
                        Toggle(
                            "Dossier at the safe",
                            save.settings.benchAlmanac,
                            "Shows the folder button while you play, for practising alone. Turn it off when a crew is reading.",
                        ) { v -> set { it.copy(benchAlmanac = v) } }
                        // The dry-run callback is passed straight through, so opening the lesson
                        // is left to the caller.
                        SoltazoSettingsRow(
                            title = "Replay the dry run",
                            description = "Practice safe: no guards, no alarms.",
                            onAction = onLesson,
                        )
                    }

                    SoltazoSettingsSection("Comfort") {
                        Toggle(
                            "Reduce motion",
                            save.settings.reduceMotion,
                            "Stops the sweeping torch, moonlight drift, turning and celebration motion.",
                        ) { v -> set { it.copy(reduceMotion = v) } }
                        Toggle("Screen shake", save.settings.shake) { v -> set { it.copy(shake = v) } }
                    }

                    SoltazoSettingsSection("Records") {
                        // This only raises the confirmation flag. Nothing is cleared until the
                        // dialog's Clear button is pressed.
                        SoltazoSettingsRow(
                            title = "Clear the board",
                            description = "Forget every finished job and best time. Settings stay.",
                            onAction = { confirmReset = true },
                        )
                    }

                    // Both link blocks receive the same opener, so a failed link launch is ignored
                    // the same way in each.
                    SoltazoLegalLinks(
                        title = "Legal",
                        description = "Privacy and terms for Brightfen games.",
                        openUrl = openUrl,
                    )
                    SoltazoCommunityLinks(
                        title = "Community",
                        description = "Say hello, report a bug or suggest a new lock.",
                        openUrl = openUrl,
                    )

                    Text(
                        "Hushwork 0.1.0-dev · Dossier File 01",
                        Modifier.fillMaxWidth(),
                        color = Hush.muted,
                        style = MaterialTheme.typography.labelMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }

    // The dialog exists only while the flag is true. Dismissing it by tapping outside or pressing
    // back behaves the same as Cancel.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    update { SaveData(wipe = true, settings = it.settings) }
                }) { Text("Clear") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text("Cancel") }
            },
            title = { Text("Clear the board?") },
            text = { Text("This removes every finished job and best time. It cannot be undone.") },
            containerColor = Hush.cream,
        )
    }
}

/**
 * Draws a switch with an optional muted caption beneath it, and leaves 8 dp of space below the
 * caption. Because `onChange` goes straight to the switch, the shown `value` changes only when the
 * caller passes a new one.
 */
@Composable
private fun Toggle(label: String, value: Boolean, description: String? = null, onChange: (Boolean) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 2.dp)) {
        SoltazoSwitch(label, value, onChange)
        if (description != null) {
            Text(
                description,
                Modifier.padding(bottom = 8.dp),
                color = Hush.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
