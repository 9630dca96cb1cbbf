package com.soltazo.hushwork.core

/** A table block: a header row and rows of cells. */
data class Table(val head: List<String>, val rows: List<List<String>>) : Block
