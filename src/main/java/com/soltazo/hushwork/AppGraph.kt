/*
 * Builds the process-wide shared objects once: a main-thread scope, the save store on its own IO
 * scope, and the sound player. It passes process foreground changes to Sound, and copies saved
 * settings into Sound and Haptics each time the store emits.
 */
package com.soltazo.hushwork

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.soltazo.hushwork.audio.Haptics
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.data.SaveStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class AppGraph(app: Application) {
    /**
     * Main.immediate skips re-dispatch when already on the main thread, and SupervisorJob keeps
     * one failed child from cancelling the others.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val store: SaveStore = SaveStore(app, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    val sound: Sound = Sound(app)

    @Volatile
    var foreground: Boolean = false
        private set

    init {
        // Process-level foreground: true while any Activity of the app is started.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                foreground = true
                sound.onForeground(true)
            }

            override fun onStop(owner: LifecycleOwner) {
                foreground = false
                sound.onForeground(false)
            }
        })
        // Null emissions are dropped until a save exists, then settings are applied again on every
        // later emission.
        scope.launch {
            store.data.filterNotNull().collect { s ->
                sound.sfxOn = s.settings.sfx
                sound.ambienceOn = s.settings.ambience
                Haptics.enabled = s.settings.haptics
            }
        }
    }
}
