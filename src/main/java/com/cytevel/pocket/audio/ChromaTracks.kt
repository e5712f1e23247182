/*
 * Static tables for an eight-track layout: eight track entries, twenty drum kit names, and four
 * banks of twenty synth patch names. Each track entry carries a position that matches its list
 * index (0 to 7), a display label, an engine family label, a TrackEngineKind and an ARGB color. It
 * also carries a flag that is true for the four PULSE tracks and false for the other four. Nothing
 * here clamps indices, so lookups into these tables must stay in range.
 */
package com.cytevel.pocket.audio

/** Track colors are ARGB ints. */
val CHROMA_TRACK_META = listOf(
    ChromaTrackMeta(0, "KICK", "ChromaPulse", TrackEngineKind.PULSE_KICK, 0xFFEDF2F8.toInt(), true),
    ChromaTrackMeta(1, "SNARE", "ChromaPulse", TrackEngineKind.PULSE_SNARE, 0xFFD4DFEE.toInt(), true),
    ChromaTrackMeta(2, "HIHAT", "ChromaPulse", TrackEngineKind.PULSE_HAT, 0xFFB8C7DC.toInt(), true),
    ChromaTrackMeta(3, "CLAP", "ChromaPulse", TrackEngineKind.PULSE_CLAP, 0xFF9FB0C8.toInt(), true),
    ChromaTrackMeta(4, "SUB 808", "ChromaDeep", TrackEngineKind.DEEP_SUB, 0xFFE4F0FF.toInt(), false),
    ChromaTrackMeta(5, "CHORDS", "ChromaCore", TrackEngineKind.CORE_POLY, 0xFFCDE2FA.toInt(), false),
    ChromaTrackMeta(6, "FOLD X", "ChromaX", TrackEngineKind.X_WAVEFOLD, 0xFFDFE8F4.toInt(), false),
    ChromaTrackMeta(7, "ATMOS", "ChromaDeep", TrackEngineKind.DEEP_PAD, 0xFFB0C4DE.toInt(), false),
)

/**
 * Exactly twenty names, so valid indices are 0 to 19; indexing past either end throws
 * ArrayIndexOutOfBoundsException rather than wrapping.
 */
val DRUM_KIT_NAMES = arrayOf(
    "808 CLUB", "909 TECHNO", "WOOD ACOUSTIC", "INDUSTRIAL FM",
    "LOFI VINYL", "TRAP HARD", "DRILL CRISP", "AFRO LOG", "ELECTRO 80S", "GLITCH METAL", "DUB ANALOG",
    "PHONK CRUSH", "BOOM BAP DUST", "UKG 2-STEP", "JUNGLE BREAK", "MEMPHIS COWBELL", "GABBER OVERDRIVE",
    "BOSSA PERC", "HYPERPOP CRUNCH", "DEEP TRIBAL",
)

/**
 * Indexed as SYNTH_PATCH_NAMES[bank][patch] with bank 0 to 3 and patch 0 to 19; every bank holds
 * exactly twenty names, so one patch index is valid in all four banks.
 */
val SYNTH_PATCH_NAMES = arrayOf(
    arrayOf(
        "DEEP 808 SUB", "ACID 303 SQUELCH", "REESE DETUNE", "FM PUNCH BASS", "NEURO GROWL", "ORGAN SUB", "DRILL GLIDE SUB", "LOG DRUM BASS", "DONK PLUCK BASS", "SUB SINE DRIVE",
        "HOOVERED BASS", "ATONAL RING SUB", "LADDER FAT BASS", "PLUCK FUNK BASS", "GARAGE WOBBLE SUB", "SUB OCTAVE SAW", "TALKING FORMANT BASS", "TAPE UPRIGHT BASS", "SLAP FM BASS", "DISTORTED 808 BLOW",
    ),
    arrayOf(
        "SUPERSAW STAB", "WARM TINE EP", "ANALOG BRASS", "CRYSTAL FM BELL", "CATHEDRAL ORGAN", "SILK STRINGS", "ANALOG CHORUS POLY", "LOFI TAPE KEYS", "DUB MINOR STAB", "GLASS MARIMBA",
        "CHOIR PAD CHORD", "DISSONANT CLUSTER", "HOUSE PIANO STAB", "SYNTHWAVE POLY", "HARPSICHORD PLUCK", "CELLO ENSEMBLE", "REED TINE EP", "STEEL PAN CHORD", "CHIPTUNE ARP CHORD", "DARK CINEMA BRASS",
    ),
    arrayOf(
        "WESTCOAST FOLD", "GLASS PLUCK", "VOCAL FORMANT", "COSMIC BELL", "LASER ZAP", "METALLIC HARP", "ACID ARP PLUCK", "KALIMBA WOOD", "BOWED CRYSTAL", "GLITCH BIT LEAD",
        "HARMONIC SAW", "XENOMORPH BELL", "SILK FLUTE LEAD", "SYNC SCREAM LEAD", "PLUCKED KOTO", "PORTA G-FUNK WHINE", "CRYSTAL VIBRAPHONE", "CHIPTUNE SQUARE LEAD", "SAX REED SYNTH", "SOLAR ARPEGGIO",
    ),
    arrayOf(
        "MONOLITH CHOIR", "SHIMMER HALO", "TAPE DRIFT PAD", "ABYSSAL DRONE", "CRYSTAL MIST", "SOLFEGGIO WARM", "FROZEN GLASS", "SUBTERRANEAN WIND", "HARMONIC NEBULA", "VINYL DUST PAD",
        "METALLIC VOID", "MICROTONAL SWARM", "WARM ANALOG STRINGS", "GLASS CATHEDRAL", "SUB AQUATIC DRONE", "AURORA CHOIR", "CASSETTE WARBLE PAD", "CYBER RAIN TEXTURE", "VELVET ORGAN BED", "QUANTUM FIFTHS",
    ),
)
