/*
 * Callback a host implements so the logout dialog can trigger logout.
 */
package com.pelriza.searchlight.dialog.ask_user_to_logout

interface UserLogoutContract{

    fun logout()
}
