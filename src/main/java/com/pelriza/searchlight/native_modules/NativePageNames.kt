/*
 * Maps page identifiers sent by React Native to native enum entries through their value strings,
 * and maps each entry to a menu code. Message.parsePageName compares incoming text with value
 * exactly, so changing a value string changes which messages select that entry. The two String
 * extensions are exact, case-sensitive equality checks against single values.
 */
package com.pelriza.searchlight.native_modules

import com.pelriza.searchlight.menu.MenuItem.MenuItemCode

enum class NativePageNames(val value: String) {
    LOGIN_MSG("LoginPage"),
    HOME_REACT_MSG("Home"),
    COMMAND_VIDEO_ACCESS_MSG("Video Access"),
    TRANSACTION_REPORT_MSG("Transaction Report"),
    OPERATIONS_AUDIT_MSG("Operation Audit"),
    SECURITY_AUDIT_MSG("Security Audit"),
    BUSINESS_RULES_SUMMARY_MSG("Business Rules Summary"),
    BUSINESS_ANALYTICS_MSG("Business Analytics"),
    NOTIFICATIONS_MSG("Notifications"),
    SEARCHLIGHT_CLOUD_MSG("Searchlight Cloud"),
    HELP_MSG("Help"),
    LEGAL_MSG("Legal"),
    BADGE_MSG("Badge Results"),
    COMING_SOON_MSG("Coming Soon"),
    USER_MISSING_LICENSE_MSG("User Missing License"),
    /**
     * A control marker rather than a page title; it maps to HIDE_MENU_AND_TOP_BAR.
     */
    HIDE_TOP_BAR_AND_MENU_MSG("--DisableTopBar--"),
    MAPS_MSG("Maps"),
    NONE_MSG("");

    /**
     * Every entry except NONE_MSG is listed, so the else branch is reached only by NONE_MSG, or by
     * any entry added later without a case here.
     */
    fun toMenuItemCode(): MenuItemCode {
        return when (this) {
            LOGIN_MSG -> MenuItemCode.LOGIN
            HOME_REACT_MSG -> MenuItemCode.HOME
            COMMAND_VIDEO_ACCESS_MSG -> MenuItemCode.VIDEO_ACCESS
            TRANSACTION_REPORT_MSG -> MenuItemCode.TRANS_REPORT
            OPERATIONS_AUDIT_MSG -> MenuItemCode.OP_AUDIT
            SECURITY_AUDIT_MSG -> MenuItemCode.SECURITY_AUDIT
            BUSINESS_RULES_SUMMARY_MSG -> MenuItemCode.BUSINESS_RULES
            BUSINESS_ANALYTICS_MSG -> MenuItemCode.BUSINESS_ANALYTICS
            NOTIFICATIONS_MSG -> MenuItemCode.NOTIFICATIONS
            HIDE_TOP_BAR_AND_MENU_MSG -> MenuItemCode.HIDE_MENU_AND_TOP_BAR
            SEARCHLIGHT_CLOUD_MSG -> MenuItemCode.SEARCHLIGHT_CLOUD
            HELP_MSG -> MenuItemCode.HELP
            LEGAL_MSG -> MenuItemCode.LEGAL
            BADGE_MSG -> MenuItemCode.BADGES
            COMING_SOON_MSG -> MenuItemCode.COMING_SOON
            USER_MISSING_LICENSE_MSG -> MenuItemCode.USER_MISSING_LICENSE
            MAPS_MSG -> MenuItemCode.MAPS
            else -> {
                MenuItemCode.NONE
            }
        }
    }
}

/**
 * Example: "Notifications" returns true and "notifications" returns false.
 */
fun String.ifNotifications(): Boolean {
    val notificationString = NativePageNames.NOTIFICATIONS_MSG.value
    return this == notificationString
}

fun String.ifOperationAudit(): Boolean {
    val opAudit = NativePageNames.OPERATIONS_AUDIT_MSG.value
    return this == opAudit
}
