/*
 * Lists the dashboard tab kinds, each paired with a fixed integer value.
 */
package com.pelriza.searchlight.dashboard

enum class TabTypeEnum constructor(val value: Int) {
    COMMAND(0),
    SEARCHLIGHT(1)
}
