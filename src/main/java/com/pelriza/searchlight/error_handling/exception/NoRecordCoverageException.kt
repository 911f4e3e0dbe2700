/*
 * Exception whose string form prefixes its message with the class name.
 */
package com.pelriza.searchlight.error_handling.exception

class NoRecordCoverageException(message: String) : Exception(message) {
    override fun toString(): String = "NoRecordCoverageException: $message"
}
