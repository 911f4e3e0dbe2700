/*
 * Callback through which ServerSpinnerAdapter asks its host to open an edit dialog for a Server.
 */
package com.pelriza.searchlight.adapters

import com.pelriza.searchlight.model.user.Server

interface ServerSpinnerContract {
    fun showEditDialog(value: Server)
}
