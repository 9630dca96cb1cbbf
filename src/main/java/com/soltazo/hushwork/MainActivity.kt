/*
 * Hosts the whole Compose UI. It keeps the splash screen up until the save loads, then renders
 * AppRoot with the graph and the loaded save. Any "qa" extra from the launch intent or a new
 * intent goes into QaHook.
 */
package com.soltazo.hushwork

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.soltazo.hushwork.ui.AppRoot
import com.soltazo.hushwork.ui.theme.HushTheme

class MainActivity : ComponentActivity() {
    private val graph get() = (application as HushworkApp).graph

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to be called before super.onCreate.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        QaHook.set(intent?.getStringExtra("qa"))
        // The splash stays visible while this condition returns true, which lasts until the
        // store's value is non-null.
        splash.setKeepOnScreenCondition { graph.store.data.value == null }

        val bars = SystemBarStyle.dark(Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = bars, navigationBarStyle = bars)

        setContent {
            val save by graph.store.data.collectAsState()
            HushTheme {
                // Nothing is drawn while save is null, and AppRoot recomposes with each new save.
                save?.let { s -> AppRoot(graph, s) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        QaHook.set(intent.getStringExtra("qa"))
    }
}
