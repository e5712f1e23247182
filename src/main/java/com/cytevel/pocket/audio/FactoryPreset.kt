/*
 * Bundles one preset into an immutable value: tempo, scale, root note, kit, the pSub, pCore, pX
 * and pPad numbers, mix levels, per-drum int arrays and int-to-int maps.
 */
package com.cytevel.pocket.audio

/**
 * Only the mix, master, atonality, swing and hatAccents fields have defaults; every other field
 * must be passed.
 */
data class FactoryPreset(
  val index: Int,
  val name: String,
  val category: PresetCategory,
  val bpm: Float,
  val scale: MusicalScale,
  val rootMidi: Int,
  val kit: Int,
  val pSub: Int,
  val pCore: Int,
  val pX: Int,
  val pPad: Int,
  val verbMix: Float = 0.34f,
  val delayMix: Float = 0.25f,
  val masterCutoff: Float = 0.92f,
  val masterFold: Float = 0.08f,
  val atonality: Float = 0f,
  val swing: Float = 0.08f,
  val kick: IntArray,
  val snare: IntArray,
  val hat: IntArray,
  val clap: IntArray,
  val sub: Map<Int, Int>,
  val chords: Map<Int, Int>,
  val foldX: Map<Int, Int>,
  val atmos: Map<Int, Int>,
  val hatAccents: IntArray = IntArray(0),
)
