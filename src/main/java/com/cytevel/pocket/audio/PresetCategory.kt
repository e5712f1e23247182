/*
 * Sorts presets into twelve categories, each carrying a display label.
 */
package com.cytevel.pocket.audio

enum class PresetCategory(val label: String) {
  CLUB_HOUSE("CLUB & HOUSE"),
  TRAP_808("TRAP & 808"),
  BASS_DNB("BASS & DNB"),
  TECHNO_ACID("TECHNO & ACID"),
  SYNTH_RETRO("SYNTH & RETRO"),
  AMBIENT_CHILL("AMBIENT & CHILL"),
  ATONAL_IDM("ATONAL & IDM"),
  WORLD_GROOVE("WORLD & GROOVE"),
  UKG_SWING("UKG & SWING"),
  /**
   * From here on the label does not follow the constant name, so show label instead of name.
   */
  PHONK_MEMPHIS("PHONK & COWBELL"),
  HOUSE_PIANO("PIANO & DISCO"),
  HYPER_CINEMA("HYPER & CINEMA"),
}
