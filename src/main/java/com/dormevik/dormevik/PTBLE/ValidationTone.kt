package com.dormevik.dormevik.PTBLE

/** A custom validator beep: frequency, length and chord ratio. */
data class ValidationTone(val freqHz: Int, val durationMs: Int, val chordRatio: Int)
