package com.soltazo.hushwork.core

// Almanac building blocks, rendered to HTML by AlmanacHtml.
sealed interface Block

/** A paragraph of body text. */
data class Para(val text: String) : Block

/** A boxed aside. */
data class Note(val text: String) : Block
