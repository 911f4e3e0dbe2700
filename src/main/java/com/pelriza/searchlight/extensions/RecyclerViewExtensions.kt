/*
 * Returns the first visible item position, or 0 when the view or its manager is null or no item is
 * visible.
 */
package com.pelriza.searchlight.extensions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView?.getCurrentPosition() = (this?.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()?.takeIf { it >= 0 } ?: 0
