/*
 * Scrolls a lazy list one item past i with animation, suspending until it ends.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/** Animates the almanac list to the item after [i]. */
internal suspend fun scrollToNextItem(list: LazyListState, i: Int) {
    list.animateScrollToItem(i + 1)
}
