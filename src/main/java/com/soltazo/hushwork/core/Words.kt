/*
 * Holds thirty five-letter uppercase words in alphabetical order, as one fixed list with no other
 * logic.
 */
package com.soltazo.hushwork.core

object Words {
    val list = listOf(
        "ALIBI", "BADGE", "BLUFF", "CHASE", "CLOAK", "CROOK", "DECOY", "FENCE", "GHOST", "GLOVE",
        "HEIST", "JEWEL", "MASKS", "MONEY", "NIGHT", "PEARL", "PLANS", "QUIET", "RADIO", "SAFES",
        "SCOUT", "SHADE", "SIREN", "STASH", "STEAL", "SWIPE", "THIEF", "TORCH", "TRACE", "VAULT"
    )
}
