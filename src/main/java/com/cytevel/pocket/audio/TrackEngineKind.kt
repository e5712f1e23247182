/*
 * Enumerates eight track engine kinds: four PULSE kinds and four others.
 */
package com.cytevel.pocket.audio

enum class TrackEngineKind {
  PULSE_KICK,
  PULSE_SNARE,
  PULSE_HAT,
  PULSE_CLAP,
  DEEP_SUB,
  CORE_POLY,
  X_WAVEFOLD,
  DEEP_PAD,
}
