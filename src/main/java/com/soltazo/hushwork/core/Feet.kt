/*
 * Three foot styles; Facts.roll picks one by a random index into entries.
 */
package com.soltazo.hushwork.core

enum class Feet { PAW, BALL, BRACKET }
