/*
 * Pairs an app identifier with the rights granted for it, printed as "id : [rights]".
 */
package com.pelriza.searchlight.model.user

import com.pelriza.searchlight.enums.AppRights

class AppProfileData(
    var appId: String,
    var appRights: Array<AppRights>
) {
    override fun toString() = "$appId : ${appRights.contentDeepToString()}"
}
