/*
 * Maps nine jingle presets to byte codes 0 to 8 and looks up a preset from its code, returning
 * null for any other byte.
 */
package com.dormevik.dormevik.PTBLE

import com.dormevik.dormevik.R
import com.dormevik.dormevik.DormeVik

public enum class ValidationJingle(val value: Byte) {
    TONE_ZERO(0),
    TONE_ONE(1),
    TONE_TWO(2),
    TONE_THREE(3),
    TONE_FOUR(4),
    TONE_FIVE(5),
    TONE_SIX(6),
    TONE_SEVEN(7),
    TONE_EIGHT(8);

    public companion object {
        fun valueOf(value: Byte): ValidationJingle? {
            return values().firstOrNull { it.value == value }
        }
    }

    fun description(): String {
        val array = DormeVik.getInstance().resources.getStringArray(R.array.preset_jingle_array)
        // Uses the code as an array index, so preset_jingle_array must list descriptions in code
        // order and hold at least nine entries.
        return array[value.toInt()]
    }
}
