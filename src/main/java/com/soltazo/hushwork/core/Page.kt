/*
 * Immutable page content: identifiers, heading text and ordered blocks.
 */
package com.soltazo.hushwork.core

data class Page(val key: String, val numeral: String, val title: String, val lede: String, val blocks: List<Block>)
