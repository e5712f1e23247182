/*
 * Returns the vararg step values as an IntArray, for short literals.
 */
package com.cytevel.pocket.audio

private inline fun steps(vararg s: Int): IntArray = s
