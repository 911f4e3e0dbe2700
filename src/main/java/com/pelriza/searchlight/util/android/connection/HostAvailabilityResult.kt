/*
 * Three-way answer to whether a host can be reached.
 */
package com.pelriza.searchlight.util.android.connection

enum class HostAvailabilityResult {
	Yes,
	No,
	/**
	 * Returned for errors other than timeouts, unknown hosts or SSL handshakes.
	 */
	Maybe,
}
