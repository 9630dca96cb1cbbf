/*
 * Checks that SaveSerializer writes a save that reads back equal, and that input which is not JSON
 * fails with CorruptionException.
 */
package com.soltazo.hushwork.data

import androidx.datastore.core.CorruptionException
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SaveSerializerTest {
    @Test fun recordsRoundTripAndUnreadableSavesAreCorrupt() = runBlocking {
        val save = SaveData(records = mapOf("a" to Record(1500, 1)), tally = Tally(hushed = 1))
        val out = ByteArrayOutputStream()
        SaveSerializer.writeTo(save, out)
        assertEquals(save, SaveSerializer.readFrom(out.toByteArray().inputStream()))
        // DataStore's corruption handler replaces the file only on a CorruptionException.
        try { SaveSerializer.readFrom("{ not json".byteInputStream()); error("read a broken save") }
        catch (e: CorruptionException) { }
    }
}
