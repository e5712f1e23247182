/*
 * Builds a new array of preset names, in bank order, on each read.
 */
package com.cytevel.pocket.audio

val FACTORY_GROOVE_NAMES: Array<String>
    get() = ChromaPresetBank.PRESETS.map { it.name }.toTypedArray()
