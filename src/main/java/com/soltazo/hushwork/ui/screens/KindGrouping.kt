/*
 * Lets Grouping operations such as eachCount tally Kind values, with each value serving as its own
 * key.
 */
package com.soltazo.hushwork.ui.screens

import com.soltazo.hushwork.core.Kind

import kotlin.collections.Grouping

/** Groups [Kind] values by themselves. */
internal class KindGrouping(private val source: Iterable<Kind>) : Grouping<Kind, Kind> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: Kind) = element
}
