// A small stand-in written for this project: replaces material-popup-menu
// (com.github.zawadz88.materialpopupmenu), which no registry serves. It keeps the builder DSL
// and shows the items in an android.widget.PopupMenu.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu

@DslMarker
annotation class PopupMenuMarker

/**
 * Builds a popup menu: `popupMenu { section { item { label = ...; callback = { } } } }`.
 */
fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit): MaterialPopupMenu {
    val popupMenu = MaterialPopupMenuBuilder()
    popupMenu.init()
    return popupMenu.build()
}

@PopupMenuMarker
class MaterialPopupMenuBuilder {

    /** Where the menu drops relative to the anchor view. */
    var dropdownGravity: Int = Gravity.NO_GRAVITY

    private val sectionHolderList = arrayListOf<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        val section = SectionHolder()
        section.init()
        sectionHolderList.add(section)
    }

    fun build(): MaterialPopupMenu {
        val sections = sectionHolderList.map { it.convertToPopupMenuSection() }
        return MaterialPopupMenu(dropdownGravity, sections)
    }

    @PopupMenuMarker
    class SectionHolder {

        private val itemsHolderList = arrayListOf<ItemHolder>()

        fun item(init: ItemHolder.() -> Unit) {
            val item = ItemHolder()
            item.init()
            itemsHolderList.add(item)
        }

        internal fun convertToPopupMenuSection(): MaterialPopupMenu.PopupMenuSection {
            return MaterialPopupMenu.PopupMenuSection(itemsHolderList.map { it.convertToPopupMenuItem() })
        }
    }

    @PopupMenuMarker
    class ItemHolder {

        var label: String? = null

        /** Runs when the item is tapped; the menu closes after it. */
        var callback: () -> Unit = {}

        internal fun convertToPopupMenuItem(): MaterialPopupMenu.PopupMenuItem {
            return MaterialPopupMenu.PopupMenuItem(label, callback)
        }
    }
}

/**
 * The built menu. Each section becomes a group of items; tapping an item runs its callback.
 */
class MaterialPopupMenu internal constructor(
        internal val dropdownGravity: Int,
        internal val sections: List<PopupMenuSection>
) {

    private var popupMenu: PopupMenu? = null

    fun show(context: Context, anchor: View) {
        val menu = PopupMenu(context, anchor, dropdownGravity)
        val callbacks = arrayListOf<() -> Unit>()
        sections.forEachIndexed { groupId, section ->
            section.items.forEach { item ->
                menu.menu.add(groupId, callbacks.size, callbacks.size, item.label ?: "")
                callbacks.add(item.callback)
            }
        }
        menu.setOnMenuItemClickListener { menuItem ->
            callbacks[menuItem.itemId]()
            true
        }
        popupMenu = menu
        menu.show()
    }

    fun dismiss() {
        popupMenu?.dismiss()
    }

    internal class PopupMenuSection(
            val items: List<PopupMenuItem>
    )

    internal class PopupMenuItem(
            val label: String?,
            val callback: () -> Unit
    )
}
