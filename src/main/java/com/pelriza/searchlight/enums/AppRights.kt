/*
 * Lists five BI view rights, each carrying a string value identical to its constant name.
 */
package com.pelriza.searchlight.enums

enum class AppRights(val value: String) {

    BI_VIEW_BUSINESS_RULE("BI_VIEW_BUSINESS_RULE"),
    BI_VIEW_BUSINESS_ANALYTICS("BI_VIEW_BUSINESS_ANALYTICS"),
    BI_VIEW_SECURITY_AUDIT("BI_VIEW_SECURITY_AUDIT"),
    BI_VIEW_OPERATION_AUDIT("BI_VIEW_OPERATION_AUDIT"),
    BI_VIEW_REPORTS("BI_VIEW_REPORTS")
}
