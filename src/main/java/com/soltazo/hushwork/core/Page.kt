/*
 * Immutable page content: identifiers, heading text and ordered blocks.
 */
package com.soltazo.hushwork.core

data class Page(val id: String, val tag: String, val title: String, val subtitle: String, val body: List<Block>)
