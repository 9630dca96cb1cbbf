/*
 * Stand-in for the maker's own Soltazo design library, which no registry serves. It holds only what
 * Hushwork calls: an appearance handed down by SoltazoTheme, a titled settings section, a settings
 * row with an action, a labelled switch and the two link blocks, which pass their addresses to
 * openUrl. The link addresses are placeholders, not the maker's.
 */
package com.soltazo.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colours the settings pieces draw with; [dark] tells a dark surface from a light one. */
data class SoltazoAppearance(
    val ink: Color,
    val paper: Color,
    val bg: Color,
    val panel: Color,
    val panelInk: Color,
    val muted: Color,
    val rule: Color,
    val accent: Color,
    val hush: Color,
    val coverLight: Color,
    val coverDark: Color,
    val danger: Color,
    val dark: Boolean,
)

private val LocalAppearance = staticCompositionLocalOf<SoltazoAppearance?> { null }

@Composable
private fun look(): SoltazoAppearance = LocalAppearance.current ?: error("SoltazoTheme is not around this content")

@Composable
fun SoltazoTheme(appearance: SoltazoAppearance, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalAppearance provides appearance, content = content)

/** A section title over its rows, with a rule under the title. */
@Composable
fun SoltazoSettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val a = look()
    Column(Modifier.fillMaxWidth()) {
        Text(title.uppercase(), color = a.accent, style = MaterialTheme.typography.labelLarge)
        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = a.rule)
        content()
    }
}

/** A tappable row: [title] over [description]; a tap runs [onAction]. */
@Composable
fun SoltazoSettingsRow(title: String, description: String, onAction: () -> Unit) {
    val a = look()
    Column(Modifier.fillMaxWidth().clickable(onClick = onAction).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, color = a.ink, style = MaterialTheme.typography.titleMedium)
        Text(description, color = a.hush, style = MaterialTheme.typography.bodyMedium)
    }
}

/** [label] beside a switch that shows [checked] and reports each flip to [onCheckedChange]. */
@Composable
fun SoltazoSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val a = look()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = a.ink, style = MaterialTheme.typography.titleMedium)
        Switch(
            checked, onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = a.paper, checkedTrackColor = a.ink,
                uncheckedThumbColor = a.ink, uncheckedTrackColor = a.rule,
            ),
        )
    }
}

@Composable
private fun Links(title: String, description: String, links: List<Pair<String, String>>, openUrl: (String) -> Unit) =
    SoltazoSettingsSection(title) {
        Text(description, color = look().hush, style = MaterialTheme.typography.bodyMedium)
        links.forEach { (name, url) -> SoltazoSettingsRow(name, url, onAction = { openUrl(url) }) }
    }

@Composable
fun SoltazoLegalLinks(title: String, description: String, openUrl: (String) -> Unit) = Links(
    title, description,
    listOf("Privacy" to "https://example.org/privacy", "Terms" to "https://example.org/terms"), openUrl,
)

@Composable
fun SoltazoCommunityLinks(title: String, description: String, openUrl: (String) -> Unit) = Links(
    title, description,
    listOf("Report a bug" to "https://example.org/bugs", "Suggest a lock" to "https://example.org/ideas"), openUrl,
)
