/*
 * Wraps an access-rights callback and forwards every invoke to it through interface delegation.
 */
package com.pelriza.searchlight.dashboard

import com.pelriza.searchlight.model.UserAccessRights

internal class UserAccessRightsCallback(private val onAccessRights: (UserAccessRights) -> Unit) : (UserAccessRights) -> Unit by onAccessRights
