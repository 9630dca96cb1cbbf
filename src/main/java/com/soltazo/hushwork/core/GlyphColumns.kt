/*
 * A Block with no state; as a data object its toString is its name.
 */
package com.soltazo.hushwork.core

data object GlyphColumns : Block
