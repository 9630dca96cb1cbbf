/*
 * Holds the whole save state, and works out level progress by matching the record keys against the
 * ordered level list in Ledger.all, so unlocking follows that list's order.
 */
package com.soltazo.hushwork.data

import com.soltazo.hushwork.core.Ledger
import kotlinx.serialization.Serializable

/**
 * 整个存档的结构（kotlinx.serialization 序列化）。
 *
 * schemaVersion：存档结构的版本号。
 * records：关卡id -> 记录（同时也表示"这关做过/打通了"）。
 */
@Serializable
data class SaveData(
    val schemaVersion: Int = 1,
    val settings: Settings = Settings(),
    val records: Map<String, Record> = emptyMap(),
    val tally: Tally = Tally(),
    val workshop: Workshop = Workshop(),
    val seenTitle: Boolean = false,
    val dirty: Boolean = false,
    val wipe: Boolean = false,
) {
    /**
     * A level counts as done whenever it has any record, whatever its strike count.
     */
    fun done(id: String) = records.containsKey(id)
    /** 第 index 关是否解锁：第一关默认解锁，之后要前一关打通。 */
    fun unlocked(index: Int) = index == 0 || done(Ledger.all[index - 1].id)
    /** 第一个已解锁但尚未完成的关卡下标；全部完成时取最后一关。 */
    val next get() = Ledger.all.indices
        .firstOrNull { unlocked(it) && !done(Ledger.all[it].id) }
        ?: Ledger.all.lastIndex
    /**
     * Record keys that match no level in Ledger.all are not counted.
     */
    val hushedCount get() = Ledger.all.count { done(it.id) }
}
