/*
 * Turns SaveData into UTF-8 JSON bytes and back for DataStore; decode failures become
 * CorruptionException so DataStore's corruption handler can deal with a damaged save.
 */
package com.soltazo.hushwork.data

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * JSON save serializer. [defaultValue] is a fresh game; a save that cannot be decoded
 * is reported as a [CorruptionException].
 */
object SaveSerializer : Serializer<SaveData> {
    private val json = Json

    override val defaultValue: SaveData = SaveData()

    override suspend fun readFrom(input: InputStream): SaveData {
        return try {
            // The whole stream is read into memory and decoded as UTF-8 before parsing.
            json.decodeFromString(SaveData.serializer(), input.readBytes().decodeToString())
        } catch (e: SerializationException) {
            throw CorruptionException("Unreadable save", e)
        } catch (e: IllegalArgumentException) {
            throw CorruptionException("Unreadable save", e)
        }
    }

    override suspend fun writeTo(t: SaveData, output: OutputStream) {
        // Encodes to a string first, then writes its UTF-8 bytes in one call.
        output.write(json.encodeToString(SaveData.serializer(), t).encodeToByteArray())
    }
}
