/*
 * Declares an empty class whose only member is an empty companion object.
 */
package com.pelriza.searchlight.utils

class MockHelper {
    companion object
}
