/*
 * Four finish values; entries and ordinal follow this declaration order.
 */
package com.soltazo.hushwork.core

enum class Finish { BRASS, SILVER, VERMILION, INDIGO }
