/*
 * Pairs an integer type code from the companion constants with a payload object and an optional
 * extra that defaults to null.
 */
package com.pribezo.autoexpert.models

class EventMessage(
    val type: Int,
    val message: Any,
    val extra: Any? = null
) {
    companion object {
        const val TYPE_UPLOAD = 1
        const val START_PENDING_UPLOAD = 2
        const val UPDATE_STATUS = 3

        const val TYPE_RETRY_UPLOAD = 11
        const val TYPE_CANCEL_UPLOAD = 12
    }
}
