/*
 * Shows a list of MenuItem rows in a RecyclerView, using a separate layout for the NOTIFICATIONS
 * row, and keeps a single selected item across the list and its nested sub-menus. A row that owns
 * a sub-menu hosts a child MenuAdapter over that same sub-list. The child shares the MenuContract
 * and gets a ParentContract that clears this adapter's selection. Clicking a plain row clears the
 * selection in its own list and in the parent, marks the clicked code, then reports the item
 * through MenuContract. Selection lives in the mutable isSelected flags of the shared MenuItem
 * objects, so parent and child adapters see the same state.
 */
package com.pelriza.searchlight.menu

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelriza.searchlight.R

/**
 * The adapter works on items directly and changes their flags in place. parentContract is null for
 * the top-level menu and is set only for adapters created for a sub-menu.
 */
class MenuAdapter(private val items: ArrayList<MenuItem>, val contract: MenuContract, val parentContract: ParentContract? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Set from the parent in onCreateViewHolder and read by the bind methods; this works because
     * RecyclerView creates a holder before binding it.
     */
    lateinit var context: Context


    companion object {
        const val ITEM = 1
        const val NOTIFICATION = 2
    }

    /**
     * The value from getItemViewType picks the layout; any type other than NOTIFICATION gets the
     * plain menu row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return if (viewType == NOTIFICATION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu_notification, parent, false)
            MenuNotificationViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false)
            MenuViewHolder(view)
        }
    }

    /**
     * Must agree with onBindViewHolder, which uses the same code test to decide which holder type
     * to cast to.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].code == MenuItem.MenuItemCode.NOTIFICATIONS) {
            NOTIFICATION
        } else {
            ITEM
        }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (items[position].code == MenuItem.MenuItemCode.NOTIFICATIONS) {
            bindNotificationItem((holder as MenuNotificationViewHolder),position)
        } else {
            bindItem((holder as MenuViewHolder), position)
        }

    }


    /**
     * Binds the notification row, which has no sub-menu handling.
     */
    private fun bindNotificationItem(holder: MenuNotificationViewHolder, position: Int) {
        val item = items[position]

        val type = item.type
        // Selected wins over inactive, so an item that is both selected and inactive is still
        // drawn in the accent color.
        if (item.isSelected) {
            holder.text?.setTextColor(context.getColor(R.color.colorAccent))
        } else if (!item.isActive) {
            holder.text?.setTextColor(context.getColor(R.color.colorBottomTab))
        } else {
            holder.text?.setTextColor(context.getColor(R.color.colorWhite))
        }

        holder.icon?.setImageDrawable(ContextCompat.getDrawable(context, item.iconId))

        // Any tintId of 0 or above turns the tint on, and the color used is always white; the
        // default of -1 leaves the icon as drawn.
        if (item.tintId > -1) {
            holder.icon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }

        holder.text?.text = context.getString(item.textId)


        // Sub-items get an extra start margin from a dimension resource, truncated to whole pixels
        // by toInt.
        if (type == MenuItem.MenuItemType.SUB_ITEM) {

            val params = holder.icon?.layoutParams as ViewGroup.MarginLayoutParams
            params.marginStart = context.resources.getDimension(R.dimen.dp_2_5BU).toInt()
            holder.icon!!.layoutParams = params


            holder.parent?.setOnClickListener {
                if (!item.isActive) return@setOnClickListener

                deselectAll()
                markSelected(item.code)
                contract.onMenuItemClick(item)
            }
        }

        // Clicking an item that is already selected hides the menu instead of selecting it again;
        // an inactive item returns before any callback, including the tab adjustment.
        holder.parent?.setOnClickListener {
            if (checkIfItemIsSelected(item.code)) {
                contract.hideMenu()
            } else {
                if (!item.isActive) return@setOnClickListener
                deselectAll()
                parentContract?.deselectAllInParent()
                markSelected(item.code)
                contract.onMenuItemClick(item)
            }
            contract.adjustBottomTabsSelectionPosiotion()

        }

        holder.notificationsAmount?.text = "1"

    }



    /**
     * Uses the same coloring, icon and margin steps as bindNotificationItem, but picks the click
     * behavior by whether the item has a sub-menu.
     */
    private fun bindItem(holder: MenuViewHolder, position: Int) {
        val item = items[position]

        val type = item.type
        if (item.isSelected) {
            holder.text?.setTextColor(context.getColor(R.color.colorAccent))
        } else if (!item.isActive) {
            holder.text?.setTextColor(context.getColor(R.color.colorBottomTab))
        } else {
            holder.text?.setTextColor(context.getColor(R.color.colorWhite))
        }

        holder.icon?.setImageDrawable(ContextCompat.getDrawable(context, item.iconId))

        if (item.tintId > -1) {
            holder.icon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        holder.text?.text = context.getString(item.textId)

        if (type == MenuItem.MenuItemType.SUB_ITEM) {

            val params = holder.icon?.layoutParams as ViewGroup.MarginLayoutParams
            params.marginStart = context.resources.getDimension(R.dimen.dp_2_5BU).toInt()
            holder.icon!!.layoutParams = params


            holder.parent?.setOnClickListener {
                if (!item.isActive) return@setOnClickListener

                deselectAll()
                markSelected(item.code)
                contract.onMenuItemClick(item)
            }
        }

        if (item.subMenu != null) {
            holder.subMenu?.layoutManager = LinearLayoutManager(context)
            // The child adapter gets item.subMenu itself, so its flags are the same objects that
            // this adapter's deselectAll and markSelected walk into.
            holder.subMenu?.adapter = MenuAdapter(item.subMenu, contract, object : ParentContract {
                override fun deselectAllInParent() {
                    deselectAll()
                }
            })
            // A row with a sub-menu only expands or collapses it; the row itself never becomes
            // selected or calls onMenuItemClick.
            holder.parent?.setOnClickListener {
                if (!item.isActive) return@setOnClickListener

                holder.subMenu?.visibility = if (holder.subMenu?.visibility == View.VISIBLE) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }

        } else {
            holder.parent?.setOnClickListener {
                if (checkIfItemIsSelected(item.code)) {
                    contract.hideMenu()
                } else {
                    if (!item.isActive) return@setOnClickListener
                    // Both clears must run before markSelected, because the parent's deselectAll
                    // also walks into this sub-list and would wipe a mark made earlier. For
                    // example, clicking sub-item B while its parent list has A selected clears A
                    // and B's siblings, then marks B.
                    deselectAll()
                    parentContract?.deselectAllInParent()
                    markSelected(item.code)
                    contract.onMenuItemClick(item)
                }
                contract.adjustBottomTabsSelectionPosiotion()
            }
        }
    }

    /**
     * Clears flags two levels deep, in this list and in each item's direct sub-menu, but no
     * deeper.
     */
    fun deselectAll() {
        items.forEach {
            it.isSelected = false
            it.subMenu?.forEach {
                it.isSelected = false
            }
        }
    }

    /**
     * Sets isSelected on every item with this code at the top level or one level down. It never
     * clears other items, so callers run deselectAll first.
     */
    fun markSelected(itemCode: MenuItem.MenuItemCode) {
        items.forEach {
            if (it.code == itemCode) {
                it.isSelected = true
            }
            it.subMenu?.forEach {
                if (it.code == itemCode) {
                    it.isSelected = true
                }
            }
        }
    }

    /**
     * Checks only this adapter's own list, not sub-menus; the first match decides, and a code with
     * no match gives false.
     */
    private fun checkIfItemIsSelected(itemCode: MenuItem.MenuItemCode): Boolean {
        items.forEach {
            if (it.code == itemCode) {
                return it.isSelected
            }
        }

        return false
    }


    /**
     * Views are looked up once per holder, and each may be null if the layout lacks that id, which
     * is why the bind code uses safe calls.
     */
    class MenuViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<ImageView?>(R.id.menuItemIcon)
        val text = itemView.findViewById<TextView?>(R.id.menuItemText)
        val subMenu = itemView.findViewById<RecyclerView?>(R.id.menuItemSubMenu)
        val parent = itemView.findViewById<ConstraintLayout?>(R.id.menuItemParent)
    }

    class MenuNotificationViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<ImageView?>(R.id.menuItemIcon)
        val text = itemView.findViewById<TextView?>(R.id.menuItemText)
        val notificationsAmount = itemView.findViewById<TextView?>(R.id.menuNotificationsAmount)
        val parent = itemView.findViewById<ConstraintLayout?>(R.id.menuItemParent)
    }

    /**
     * Lets a sub-menu adapter clear its parent's selection; bindItem implements it anonymously by
     * calling the outer adapter's deselectAll.
     */
    interface ParentContract {

        fun deselectAllInParent()
    }
}
