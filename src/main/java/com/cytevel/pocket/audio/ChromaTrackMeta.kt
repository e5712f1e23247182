/*
 * Immutable record of a track's index, labels, engine kind, accent value and drum flag.
 */
package com.cytevel.pocket.audio

data class ChromaTrackMeta(
    val index: Int,
    val name: String,
    val engineLabel: String,
    val kind: TrackEngineKind,
    val accentHex: Int,
    val isDrum: Boolean
)
