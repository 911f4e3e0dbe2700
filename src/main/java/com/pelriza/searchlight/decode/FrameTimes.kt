/*
 * A list of nanoTime timestamps that is seeded with its own creation time.
 */
package com.pelriza.searchlight.decode

import java.util.LinkedList

internal class FrameTimes : LinkedList<Long>() {

	init {
		add(System.nanoTime())
	}
}
