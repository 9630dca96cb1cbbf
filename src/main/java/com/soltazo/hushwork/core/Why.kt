/*
 * Reasons a strike can carry, such as wrong thread or key count.
 */
package com.soltazo.hushwork.core

enum class Why {
    WRONG_THREAD, KEY_TURNED, KEY_NOT_WOUND, KEY_COUNT, WRONG_PIN,
    WRONG_TINE, WRONG_WORD, WALL, WRONG_DAY, SPRING, CUCKOO_WRONG, CUCKOO_LATE
}
