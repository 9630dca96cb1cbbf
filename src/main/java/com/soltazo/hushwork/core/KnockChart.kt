/*
 * A member-less singleton that only marks itself as a Block.
 */
package com.soltazo.hushwork.core

data object KnockChart : Block
