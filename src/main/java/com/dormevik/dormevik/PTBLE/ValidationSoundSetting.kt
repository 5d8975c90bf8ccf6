package com.dormevik.dormevik.PTBLE

/** What a validator plays: a preset jingle, or the custom tone of the ticket settings. */
enum class ValidationSoundSetting(val value: Byte) {
    PRESET_JINGLE(0),
    CUSTOM_TONE(1)
}
