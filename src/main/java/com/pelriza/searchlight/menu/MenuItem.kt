/*
 * Describes one menu row: a code, icon and text resource ids, a row type, an optional nested item
 * list, and a tintId where -1 means no tint. MenuAdapter flips isSelected, and inactive items
 * ignore selection clicks.
 */
package com.pelriza.searchlight.menu

class MenuItem (val code: MenuItemCode, val iconId: Int, val textId: Int, val type: MenuItemType =
    MenuItemType.ITEM, val subMenu: ArrayList<MenuItem>? = null, val tintId: Int = -1, var isSelected: Boolean = false, var isActive: Boolean = true) {

    enum class MenuItemType(){
        ITEM,
        SUB_ITEM,
    }

    enum class MenuItemCode(){
        LOGIN,
        HOME,
        VIDEO_ACCESS,
        TRANS_REPORT,
        OP_AUDIT,
        SECURITY_AUDIT,
        BUSINESS_RULES,
        BUSINESS_ANALYTICS,
        NOTIFICATIONS,
        SEARCHLIGHT_CLOUD,
        HELP,
        LEGAL,
        BADGES,
        HIDE_MENU_AND_TOP_BAR,
        NONE,
        COMING_SOON,
        USER_MISSING_LICENSE,
        MAPS
    }

}
