package com.soltazo.hushwork.core

/** A list of labelled swatch values. */
data class Swatches(val items: List<Pair<String, Long>>) : Block
