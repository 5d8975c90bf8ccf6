package com.dormevik.dormevik.PTBLE

/** The colour a validator's LED shows; value is the byte sent to the validator. */
enum class ValidationLEDColor(val value: Byte) {
    NONE(0),
    RED(1),
    GREEN(2),
    BLUE(3),
    YELLOW(4),
    CYAN(5),
    PURPLE(6),
    WHITE(7)
}
