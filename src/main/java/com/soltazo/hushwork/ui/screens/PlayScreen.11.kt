/*
 * Hosts the almanac reader in a full-screen drawer whose panel begins below a top inset chosen by
 * the caller.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.soltazo.hushwork.ui.theme.Hush

// Lays out the almanac reader over a cream background, offset from the top by a padding.
@Composable
private fun DossierDrawer(topPad: Dp, onClose: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Padding comes before background, so the top strip stays unpainted and cream fills only
        // the area beneath.
        Box(
            Modifier.fillMaxSize().padding(top = topPad).background(Hush.cream)
        ) {
            // Closing is left entirely to the reader through onClose.
            AlmanacReader(Modifier.fillMaxSize(), onClose)
        }
    }
}
