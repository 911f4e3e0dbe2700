/*
 * Seven independent booleans record which feature areas a user may access; nothing here combines
 * or checks them.
 */
package com.pelriza.searchlight.model

class UserAccessRights (

    var securityAuditUserAccess: Boolean,

    var operationAuditUserAccess: Boolean,

    var transactionReportUserAccess: Boolean,

    var businessAnalyticsUserAccess: Boolean,

    var businessRuleUserAccess: Boolean,

    var notificationUserAccess: Boolean,

    var searchlightCloudUserAccess: Boolean

    ) {

    /**
     * Prints each flag as its name followed by its value, in three lines of two pairs, then a last
     * line for searchlightCloudUserAccess.
     */
    override fun toString(): String {
        return "securityAuditUserAccess $securityAuditUserAccess, operationAuditUserAccess $operationAuditUserAccess,\n" +
                "transactionReportUserAccess $transactionReportUserAccess, businessAnalyticsUserAccess $businessAnalyticsUserAccess,\n" +
                "businessRuleUserAccess $businessRuleUserAccess, notificationUserAccess $notificationUserAccess,\n" +
                "searchlightCloudUserAccess $searchlightCloudUserAccess"
    }
}
