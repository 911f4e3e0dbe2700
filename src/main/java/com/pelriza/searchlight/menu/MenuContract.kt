/*
 * Callbacks that MenuAdapter makes when menu rows are clicked.
 */
package com.pelriza.searchlight.menu

interface MenuContract {

    fun onMenuItemClick(item: MenuItem)
    fun hideMenu()
    fun adjustBottomTabsSelectionPosiotion()
}
