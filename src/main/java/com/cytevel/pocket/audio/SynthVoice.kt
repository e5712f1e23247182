/*
 * Holds one voice's mutable note, envelope, filter and phase state.
 */
package com.cytevel.pocket.audio

class SynthVoice {
  var active = false
  var midiNote = 48
  /**
   * This is the equal-tempered pitch of MIDI note 48, which matches the midiNote default.
   */
  var freq = 130.81f
  var velocity = 1f
  var age = 0L
  var envSamples = 0
  var stage = 0
  var env = 0f
  var filter = AnalogFilter()
  var phase0 = 0f
  var phase1 = 0f
  var phase2 = 0f
  var phase3 = 0f
  var lfoPhase = 0f
  var atonalSeed = 0f
}
