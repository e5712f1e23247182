/*
 * The scales a groove can play in, as semitone steps above the root. Saved beats store the
 * ordinal, so the order stays as it is.
 */
package com.cytevel.pocket.audio

enum class MusicalScale(val label: String, vararg val intervals: Int) {
  MINOR("Minor", 0, 2, 3, 5, 7, 8, 10),
  DORIAN("Dorian", 0, 2, 3, 5, 7, 9, 10),
  PHRYGIAN("Phrygian", 0, 1, 3, 5, 7, 8, 10),
  PENT_MIN("Pent Minor", 0, 3, 5, 7, 10),
  MAJOR("Major", 0, 2, 4, 5, 7, 9, 11),
  HARM_MIN("Harm Minor", 0, 2, 3, 5, 7, 8, 11),
  DIMINISHED("Diminished", 0, 2, 3, 5, 6, 8, 9, 11),
  HIRAJOSHI("Hirajoshi", 0, 2, 3, 7, 8),
  WHOLE_TONE("Whole Tone", 0, 2, 4, 6, 8, 10),
  CHROMATIC("Chromatic", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11),
}
