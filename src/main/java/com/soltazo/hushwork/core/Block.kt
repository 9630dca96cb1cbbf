package com.soltazo.hushwork.core

// Almanac building blocks, rendered to HTML by AlmanacHtml.
sealed interface Block
