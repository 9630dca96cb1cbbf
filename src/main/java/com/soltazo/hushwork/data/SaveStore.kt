/*
 * Keeps the save in one DataStore file and mirrors it as a StateFlow; DataStore runs updates one
 * at a time, so each transform receives the latest stored value.
 */
package com.soltazo.hushwork.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.dataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * The persistence seam. Exposes a nullable flow (null = not yet loaded) and a single
 * atomic update path.
 */
class SaveStore(context: Context, scope: CoroutineScope) {
    /**
     * Corrupt saves are replaced with a fresh SaveData instead of failing reads.
     */
    private val store: DataStore<SaveData> = DataStoreFactory.create(
        serializer = SaveSerializer,
        corruptionHandler = ReplaceFileCorruptionHandler { SaveData() },
        scope = scope,
        produceFile = { context.dataStoreFile("hushwork_save.json") },
    )

    /**
     * Eager sharing means null lasts only until the first read.
     */
    val data: StateFlow<SaveData?> = store.data.stateIn(scope, SharingStarted.Eagerly, null)

    suspend fun update(transform: (SaveData) -> SaveData) {
        store.updateData { transform(it) }
    }
}
