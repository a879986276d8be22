package audio

/** A volume from the Dart side (0..1) as a player gain; values outside the range are clamped. */
fun volumeToGain(volume: Float): Float = volume.coerceIn(0f, 1f)
