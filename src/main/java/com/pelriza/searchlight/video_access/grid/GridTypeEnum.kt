/*
 * Numbers three grid types and maps an integer back to one of them; any value other than 1 or 2
 * becomes THIRD.
 */
package com.pelriza.searchlight.video_access.grid

enum class GridTypeEnum(val value: Int) {
    FIRST(1),
    SECOND(2),
    THIRD(3);

    companion object {
        fun intToEnum(value: Int): GridTypeEnum {
            return when (value) {
                1 -> FIRST
                2 -> SECOND
                else -> THIRD
            }
        }
    }
}
